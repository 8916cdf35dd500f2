/*
 * Renders an attachment element as a leaf box of fixed size. The constructor picks an icon and a
 * default size from the style "type". Layout resolves the content width and height from the
 * available width and the width, height, min and max styles. Paint draws the icon and hands the
 * cached item for "src" to the page renderer, along with a file name and a description. When the
 * box does not fit and the layout state cannot stretch, layout returns a LineBreakResult carrying
 * the needed width. originX comes from setOffsetX and the row from setContainer, and paint uses
 * both to place the box.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.cache.CachedItem;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;

/**
 * Leaf box that shows an icon picked by the style "type" and paints the attachment named by src;
 * it takes no children.
 */
public final class AttachmentRenderer extends RenderBox2 implements LayoutItem {

    /**
     * Prefix for the built-in icon images; it is joined with a file name and passed to the file
     * cache.
     */
    private static final String RESOURCE_BASE = "java:resources/";

    /**
     * Horizontal position within the containing row. It is set by setOffsetX and returned by
     * getOffset, and paint translates by it after applying the box offset.
     */
    private float originX;

    /**
     * Icon loaded in the constructor. It stays null for the "area" type or when loading fails.
     */
    private CachedImage image;

    /**
     * Taken from the "width" and "height" styles of an "area" attachment, or -1 when not given. A
     * non-negative value makes layout leave that dimension untouched and makes paint use it for
     * the destination size.
     */
    private float fixedWidth;
    private float fixedHeight;

    public AttachmentRenderer(DocElement element) throws ForcedTerminationException {

        super(element);
        // A missing "type" entry comes back as null here and falls into the first branch below.
        String type = element.getStyle().getStringOr("type", null);
        // -1 means not fixed; only the "area" type sets these, and layout then skips the matching
        // computation.
        fixedWidth = -1;
        fixedHeight = -1;
        String imageUrl = null;

        // A missing or unknown type gets the tag icon. The offset X set here is the icon's drawn
        // height and the default height in layout.
        if (type == null || type.equalsIgnoreCase("tag")) {
            setContentWidth(40);
            this.resolvedHeight = 40;
            imageUrl = RESOURCE_BASE + "tag.gif";
        } else if (type.equalsIgnoreCase("graph")) {
            setContentWidth(40);
            this.resolvedHeight = 40;
            imageUrl = RESOURCE_BASE + "graph.gif";
        } else if (type.equalsIgnoreCase("paperclip")) {
            setContentWidth(20);
            this.resolvedHeight = 44;
            imageUrl = RESOURCE_BASE + "paperclip-big.gif";
        } else if (type.equalsIgnoreCase("pushpin")) {
            setContentWidth(30);
            this.resolvedHeight = 40;
            imageUrl = RESOURCE_BASE + "pushpin.gif";
        } else if (type.equalsIgnoreCase("area")) {
            // A negative or missing width leaves fixedWidth at -1. An explicit 0 is kept as a
            // fixed width of zero.
            int forcedWidth = element.getStyle().getInt("width", -1);
            if (forcedWidth >= 0) {
                fixedWidth = forcedWidth;
            }
            int forcedHeight = element.getStyle().getInt("height", -1);
            if (forcedHeight >= 0) {
                fixedHeight = forcedHeight;
            }
            // "area" has no icon and a zero default size.
            setContentWidth(0);
            this.resolvedHeight = 0;
        } else {
            setContentWidth(40);
            this.resolvedHeight = 40;
            imageUrl = RESOURCE_BASE + "tag.gif";
        }

        if (imageUrl != null) {
            // On a load failure image stays null; paint then draws no icon but still draws the
            // attachment.
            try {
                image = element.getContext().getFileCache().getImage(imageUrl);
            } catch (ImageLoadException ex) {
                // just skip this icon
            }
        }
    }

    @Override
    public float getOffset() {
        return originX;
    }

    @Override
    public int getPreferredWidth(float availableWidth) {
        // The preferred width is the content width plus extra space.
        return calculateWidth(availableWidth) + getHorizontalSpacing(availableWidth);
    }

    @Override
    public int calculateWidth(float availableWidth) {
        return (int) contentWidth;
    }

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException {
        LayoutState state = getOutput();
        int availableWidth = (int) state.getAvailableWidth();
        // The available width is stored in the field as well as kept locally; only the local copy
        // is used for resolving lengths below.
        this.availableWidth = availableWidth;
        offset = new FloatPoint(
                computeLeftOffset(availableWidth),
                computeTopOffset(availableWidth));
        float forcedWidth = -1;
        if (fixedWidth < 0) {
            // keep the previous width while the available width is stored in the field
            float contentWidth = this.contentWidth;
            int extraSpace = getHorizontalSpacing(availableWidth);
            // From here the field holds the room available, which the checks against
            // this.contentWidth compare with, while the local keeps the width that will be written
            // back. With 200 available and spacing 10, the field becomes 190, and a width of 250
            // either becomes the local width or, when stretching is not allowed, returns 260.
            this.contentWidth = Math.max(0, availableWidth - extraSpace);
            Length contentWidthLength = getContainerWidth();
            if (!contentWidthLength.isAuto()) {
                float lengthWidth = contentWidthLength.resolveFloat(availableWidth, element);
                // A wider width is accepted only if the state fits; otherwise the needed outer
                // width is returned.
                if (lengthWidth > this.contentWidth) {
                    if (state.cannotStretch) {
                        contentWidth = lengthWidth;
                    } else {
                        return new LineBreakResult(lengthWidth + extraSpace);
                    }
                } else if (lengthWidth > 0) {
                    contentWidth = lengthWidth;
                }
                if (isFloated()) {
                    forcedWidth = lengthWidth;
                }
            }
            // max-width lowers the local width only when it resolves to a positive value.
            Length maxWidth = getMaxWidth();
            if (!maxWidth.isAuto()) {
                forcedWidth = maxWidth.resolveFloat(availableWidth, element);
                if (forcedWidth > 0) {
                    if (contentWidth > forcedWidth) {
                        contentWidth = forcedWidth;
                    }
                }
            }
            // min-width is applied after max-width, so it wins: max 50 with min 80 gives 80.
            Length minWidth = getMinWidth();
            if (!minWidth.isAuto()) {
                float lengthWidth = minWidth.resolveFloat(availableWidth, element);
                if (lengthWidth > 0) {
                    if (lengthWidth > this.contentWidth) {
                        if (state.cannotStretch) {
                            contentWidth = lengthWidth;
                        } else {
                            return new LineBreakResult(lengthWidth + extraSpace);
                        }
                    }
                    if (contentWidth < lengthWidth) {
                        contentWidth = lengthWidth;
                    }
                    if (forcedWidth > 0) {
                        if (lengthWidth > forcedWidth) {
                            forcedWidth = lengthWidth;
                        }
                    }
                }
            }
            // Writing the local back restores the field. With no width styles, a "tag" keeps its
            // 40 rather than taking the available width.
            this.contentWidth = contentWidth;
            // Outer width is the truncated content width plus extra space.
            this.outerWidth = (int) this.contentWidth + extraSpace;
        }
        if (fixedHeight < 0) {
            // Default height is the icon height from the constructor, 40 for "tag".
            float contentHeight = getResolvedHeight();

            Length heightLength = getHeight();
            if (!heightLength.isAuto()) {
                // Heights are resolved against the available width, the same base used for the
                // widths above.
                float contentHeightLength = heightLength.resolveFloat(availableWidth, element);
                if (contentHeightLength > 0) {
                    contentHeight = contentHeightLength;
                    if (isFloated()) {
                        contentHeight = contentHeightLength;
                    }
                }
            }
            Length maxHeight = getMaxHeight();
            if (!maxHeight.isAuto()) {
                float lengthHeight = maxHeight.resolveFloat(availableWidth, element);
                if (lengthHeight > 0) {
                    if (contentHeight > lengthHeight) {
                        contentHeight = lengthHeight;
                    }
                }
            }
            // As with width, min-height is applied last and overrides max-height.
            Length minHeight = getMinHeight();
            if (!minHeight.isAuto()) {
                float lengthHeight = minHeight.resolveFloat(availableWidth, element);
                if (lengthHeight > 0) {
                    if (lengthHeight > contentHeight) {
                        contentHeight = lengthHeight;
                    }
                }
            }
            // The resolved height is truncated to an int, so 40.7 becomes 40.
            this.resolvedHeight = (int) contentHeight;
        }
        // If the box is too wide and the state does not fit, the needed width is returned and
        // handlePageBreakStyles is skipped.
        if (outerWidth > availableWidth) {
            if (!state.cannotStretch) {
                return new LineBreakResult(outerWidth);
            }
        }
        // Reached only when the box fits or the state may stretch.
        handlePageBreakStyles(state);
        return LineBreakResult.OK;
    }

    @Override
    public LineBreakResult paint() throws IOException {
        // Paint needs the output to be a PageRenderer; any other LayoutState makes this cast throw
        // ClassCastException.
        PageRenderer state = (PageRenderer) getOutput();
        // The "src" style wins, and the element's own text is used only when that style is absent.
        String src = element.getStyle().getStringOr("src", null);
        if (src == null) {
            src = element.getText();
        }
        // Nothing is painted without src, or for a non-data src while
        // melvatro.disable.external.attachments is "true"; only a missing src is logged. Neither path
        // translates, so nothing needs restoring.
        if (src == null
                || !src.startsWith("data:") && "true".equalsIgnoreCase(element.getStyle().getStringOr("melvatro.disable.external.attachments", null))) {
            if (src == null) {
                element.getContext().getFileCache().log((short) 16, "attachment: NO SRC");
            }
            return LineBreakResult.OK;
        }
        // These two translates are undone by the two popBox calls before the return.
        state.pushBox(offset);
        // The vertical shift is the row's ascent minus getBaselineOffset, which equals the outer
        // height, so the box is placed its full height above the row's ascent line.
        state.pushBox(new FloatPoint(originX, border.ascent - getBaselineOffset(state)));
        // Read after both translations, this position is the origin for the icon and for the
        // resource destination.
        FloatPoint pos = state.getPosition();
        paint(state);
        if (image != null) {
            // The icon is drawn at the content width by the resolved height, so a styled size
            // stretches it.
            state.drawImageLink(image,
                    (int) pos.getX(),
                    (int) pos.getY(),
                    (int) getContentWidth(),
                    getResolvedHeight(),
                    -1,
                    null,
                    getTitle(state),
                    getLanguage(),
                    null,
                    isTitleVisible(state)
            );
        }
        Bounds dest = null;

        if (fixedWidth < 0 && fixedHeight < 0) {
            // Without a fixed size, the destination is the laid-out content box.
            dest = new Bounds(pos.getX(), pos.getY(), contentWidth, resolvedHeight);
        } else {
            // A fixed area is placed fixedHeight above the position; if only one size is fixed,
            // the other is passed as -1.
            dest = new Bounds(pos.getX(),
                    pos.getY() - fixedHeight,
                    fixedWidth,
                    fixedHeight);
        }
        String fileName = element.getStyle().getStringOr("name", null);
        String description = element.getStyle().getStringOr("description", null);
        // The cache lookup happens before the name and description are derived; a null result is
        // handled further down.
        CachedItem item = element.getContext().getFileCache().getItem(src);
        if (fileName == null) {
            // The part after the last '/' or '\' is used only if at least two characters follow
            // it: "a/b.c" gives "b.c", and "dir/x" stays whole.
            int lastSeparator = Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\'));
            fileName = src;
            if (lastSeparator >= 0 && lastSeparator < src.length() - 2) {
                fileName = src.substring(lastSeparator + 1);
            }
        }
        if (description == null) {
            if (fileName != null) {
                description = fileName;
            } else {
                description = "";
            }
        }
        // A missing cache entry is logged, and the overlay is still painted.
        if (item != null) {
            state.drawResource(dest, item, fileName, description);
        } else {
            element.getContext().getFileCache().log((short) 16, "attachment: cannot load");
        }
        // Borders are painted last, over the resource, while both translations are still active.
        paintBorders(state);
        state.popBox();
        state.popBox();
        return LineBreakResult.OK;
    }

    @Override
    public int getBaselineOffset(LayoutState state) {
        // The baseline offset equals the outer height.
        return getOuterHeight();
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // All children are rejected, so the child count is always 0.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        StringBuilder destIndent = indent(indent);
        StringBuilder builder = new StringBuilder(destIndent);
        builder.append("<")
                .append(element == null ? "anonymous" : element.getTag());
        // A detail level above 4 adds position and size to the description.
        if (detail > 4) {
            builder.append("> ")
                    .append(offset.getX() + originX)
                    .append(", ")
                    .append(offset.getY())
                    .append(" <-")
                    .append((int) contentWidth)
                    .append("x")
                    .append(resolvedHeight)
                    .append("->\n");
        } else {
            builder.append(">\n");
        }
        return builder;
    }

    @Override
    public void setOffsetX(float originX) {
        this.originX = originX;
    }

    @Override
    public void setContainer(RowBox container) {
        this.border = container;
    }

    @Override
    public char getFillChar() {
        return ' ';
    }

}
