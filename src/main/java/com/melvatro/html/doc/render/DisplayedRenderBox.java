/*
 * Block render box that filters its children: it attaches a child only when the child has an
 * element whose display is not none. Layout, painting and width calculation go straight to
 * BlockRender unchanged.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

public final class DisplayedRenderBox extends BlockRender
    {
    // ---------------------------------------------------------------
    public DisplayedRenderBox ( DocElement p_element )
        {
        super( p_element );
        }

    // ---------------------------------------------------------------
    @Override
    public RenderBox appendChild ( RenderBox p_child )
        {
        // A null child, a child with no element, or a display:none child is not attached. The
        // method then returns null instead of what the parent append would return, so callers must
        // allow for a null result.
        if ( p_child != null && p_child.element != null && p_child.element.getDisplay() != CssKeyword.none )
            {
            return super.appendChild( p_child );
            }
        return null;
        }

    // ---------------------------------------------------------------
    @Override
    public LineBreakResult layout ( RenderBox.LayoutPhase p_phase )
    throws IOException
        {
        return super.layout( p_phase );
        }

    // ---------------------------------------------------------------
    @Override
    public LineBreakResult paint()
    throws IOException
        {
        return super.paint();
        }

    // ---------------------------------------------------------------
    @Override
    public int calculateWidth ( final float p_availableWidth )
    throws ForcedTerminationException
        {
        return super.calculateWidth( p_availableWidth );
        }

    // ---------------------------------------------------------------
}
