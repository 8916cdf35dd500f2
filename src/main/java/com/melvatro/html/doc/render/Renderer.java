package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.ForcedTerminationException;

public abstract class Renderer {
    /**
     * Upper bound on sizes available to subclasses.
     */
    protected static final int MAX_SIZE = 1000000;
    protected TableBox parent;

    protected float size;

    /**
     * The available width the cached size was last computed for; it starts at a value that
     * differs from every real width.
     */
    protected float lastAvailableWidth = ((float) 0xffff8000);


    public Renderer(TableBox parent) {
        this.parent = parent;
    }

    public void onReset() {
    }

    public abstract com.melvatro.html.doc.util.Extent measure(float availWidth) throws ForcedTerminationException;

    public int getDepth() {
        return 0;
    }

    public abstract com.melvatro.html.doc.util.Extent computeSize(float max, float availWidth);

    public abstract com.melvatro.html.doc.render.to.LineBreakResult render(RenderBox.LayoutPhase phase, com.melvatro.html.doc.render.to.LayoutState structure)
            throws ForcedTerminationException;

    public void afterLayout() {
    }

    /**
     * The default does nothing; subclasses that must react to a change in the available width
     * override this.
     */
    public void adjustBy(float availableWidth) throws ForcedTerminationException {
    }

}
