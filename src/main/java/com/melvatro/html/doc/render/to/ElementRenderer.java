/*
 * Declares the two calls a renderer for document elements provides: one that builds a RenderBox
 * for an element within a given box, which may end with ForcedTerminationException, and one that
 * builds a default RenderBox2 for an element under a parent box.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;

public interface ElementRenderer{
     RenderBox createRenderer(DocElement element, RenderBox box) throws ForcedTerminationException;

    RenderBox2 createDefaultBox(DocElement el, RenderBox  parentBox);

}
