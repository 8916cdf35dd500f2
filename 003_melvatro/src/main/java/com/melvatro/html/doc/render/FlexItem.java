/*
 * Contract for a flex row child: it reports baseline, widths, heights and start status, takes an x
 * offset and owner, and describes itself.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderCanvas;

public interface FlexItem {

    int getBaseline(RenderCanvas canvas);

    float getExtent();

    float getWidth();

    int getHeight();

    int getOuterHeight();

    void setX(float x);

    float getX();

    void setParent(LayoutBox owner);

    StringBuilder describe(int options, int indent);

    boolean isAtStart();

}
