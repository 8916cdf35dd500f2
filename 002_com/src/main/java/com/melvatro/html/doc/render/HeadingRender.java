/*
 * Renders a heading element, registering it with the render context under a level from 1 to 6, a
 * name, a link target and this renderer, before the inherited body rendering runs. An explicit
 * level attribute within 1 to 6 is used as it is. Otherwise the level is derived from enclosing
 * heading elements. The href attribute is also set on the context before the inherited
 * beginRender.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;

public final class HeadingRender extends BaseRenderer implements Layoutable {

    public HeadingRender(Element node) {
        super(node);
    }

    @Override
    public RenderResult beginRender(ElementRenderer.WidthPass pass) throws IOException {
        BaseRenderer2 c = (BaseRenderer2) getRenderContext();
        String href = node.getAttributes().getString("href", "").trim();
        c.setHref(href);
        return super.beginRender(pass);
    }

    @Override
    public RenderResult renderBody() throws IOException {
        BaseRenderer2 b = (BaseRenderer2) getRenderContext();
        int heading = node.getAttributes().getInt("level", 0);
        // Starting from 1, each enclosing heading without a level adds 1 and the search continues,
        // while the first enclosing heading with a level adds that level and ends the search. For
        // example, inside a level-2 heading the result is 3, and the result is capped at 6.
        if (heading < 1 || heading > 6) {
            heading = 1;
            Element e = node;
            while ((e = e.getParent()) != null) {
                if (e.getKind() == ElementKind.HEADING) {
                    int h1 = e.getAttributes().getInt("level", 0);
                    if (h1 > 0) {
                        heading += h1;
                    } else {
                        ++heading;
                    }
                    if (heading > 6) {
                        heading = 6;
                        break;
                    }
                    if (h1 > 0) break;
                }
            }
        }
        b.addHeading(
                heading,
                node.getAttributes().getString("name", ""),
                node.getAttributes().getString("href", "").trim(),
                this
        );
        return super.renderBody();
    }
}
