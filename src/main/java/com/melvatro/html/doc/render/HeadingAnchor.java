package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import java.io.IOException;

/**
 * Anchor that registers an outline heading with the renderer, using its own level or one derived
 * from enclosing headings.
 */
final public class HeadingAnchor extends BaseRenderBox implements LayoutItem {

    public HeadingAnchor(final DocElement element) {
        super(element);
    }

    @Override
    public LineBreakResult layout(final RenderBox.LayoutPhase phase) throws IOException {
        LayoutState q = getOutput();
        // A missing href becomes an empty string. Surrounding whitespace is trimmed before it is
        // registered as a link target, so the destination it names is placed.
        String href = element.getStyle().getStringOr("href", "").trim();
        ((PageRenderer) q).addId(href);
        return super.layout(phase);
    }

    /** A bookmark is an outline entry only: it paints nothing, and its href makes no link rectangle. */
    @Override
    protected void paint(final PageRenderer out) {
    }

    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer q = (PageRenderer) getOutput();
        int level = element.getStyle().getInt("level", 0);
        // Levels outside 1..6 are derived instead: start at 1, add one for each unlevelled heading
        // ancestor, and stop at the first ancestor with a level, adding that level. The result is
        // capped at 6. An unlevelled heading inside a level-2 heading gives 1+1+2 = 4.
        if ((level < 1) || (level > 6) ) {
            level = 1;
            DocElement ancestor = element;
            while ((ancestor = ancestor.getParent()) != null) {
                if (ancestor.getTag() == ElementKind.BOOKMARK) {
                    int ancestorLevel = ancestor.getStyle().getInt("level", 0);
                    if (ancestorLevel > 0) {
                        level += ancestorLevel;
                        }
                    else {
                        level ++;
                        }
                    if (level > 6) {
                        level = 6;
                        break;
                        }
                    if (ancestorLevel > 0) {
                        break;
                        }
                    }
                }
            }

        q.drawAnchor(level, element.getStyle().getStringOr("name", ""), element.getStyle().getStringOr("href", "").trim(), this);

        return super.paint();
    }

}
