/*
 * Wraps a flex item so that FlexContainer can place it while the wrapped renderer keeps doing the
 * real work. The constructor puts the wrapper between the child and the child's container, and it
 * reaches past an existing wrapper so wrappers do not stack. Size queries are forwarded to inner.
 * Rendering calls push this wrapper's borderSize offset on the context, forward the call, and pop
 * it again. The wrapper reports no children and no remaining height of its own.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;
import java.util.List;

class ChildWrapperRender extends LayoutBox {
    public LayoutBox inner;
    public Bounds innerBox;
    public FlexContainer parent;
    public float baseY;

    public ChildWrapperRender(ElementRenderer child, FlexContainer parent) {
        super(child.node);
        // If the child is already wrapped, the outer container of that wrapper is taken instead,
        // so a chain of wrappers does not form.
        if (child.getContainer() instanceof ChildWrapperRender)
            setContainer(child.getContainer().getContainer());
        else
            setContainer(child.getContainer());
        child.setContainer(this); // inner child must know who we are

        // The child must be a LayoutBox, or this cast throws.
        this.inner = (LayoutBox) child;
        this.parent = parent;
        this.innerBox = new Bounds();
        // A zero border size makes the offsets pushed around inner's calls have no effect until it
        // is changed.
        this.borderSize = new Point(0, 0);
        // Starting vertical base: the parent's metric start plus its x position, or 0 when there
        // is no flex parent.
        this.baseY = parent != null ? parent.metrics.getStart() + parent.getPositionX() : 0;
    }

    @Override
    public int getDepth() {
        if (parent != null && !(parent instanceof FlexContainer)) {
            return (borderSize != null ? (int) (borderSize.getY()) : 0) + parent.getDepth();
        }
        // Depth is this wrapper's border height added to the container's depth; only without a
        // container is the local border size used alone.
        if (getContainer() != null) {
            return (borderSize != null ? (int) (borderSize.getY()) : 0) + getContainer().getDepth();
        }
        if (borderSize == null) {
            return getBorderHeight((float) availableWidth);
        }
        return (int) (borderSize.getY());
    }

    @Override
    protected boolean hasInlineParent() {
        return inner.hasInlineParent();
    }

    @Override
    protected boolean isInlineLevel() {
        return inner.isInlineLevel();
    }

    @Override
    public int renderContent(Pagination.PageBreak breakBase) throws IOException {
        BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
        // Inner renders only for a break aimed at another target or at a non-zero position. With
        // no break, or a break at position 0 of inner itself, the height already rendered is
        // returned.
        if (breakBase != null && (breakBase.target != inner || breakBase.position != 0)) {
            // use our render context of the unwrapped layout
            ctx.pushOffset(borderSize);
            int baseY = inner.renderContent(breakBase);
            ctx.pop();
            return baseY;
        } else {
            return ctx.getRenderedHeight();
        }
    }

    @Override
    public RenderResult layout(WidthPass widthPass) {
        return null;
    }

    @Override
    public RenderResult layoutPaged(List<Pagination.PageBreak> contents, int eof, int nextPage) throws IOException {
        BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
        RenderResult z = RenderResult.COMPLETE;
        // With nothing wrapped, paged layout completes at once.
        if (inner == null) {
            return RenderResult.COMPLETE;
        }
        // use our render context of the unwrapped layout
        ctx.pushOffset(borderSize);
        z = inner.layoutPaged(contents, eof, nextPage);
        ctx.pop();
        return z;
    }

    @Override
    public RenderResult getEmptyResult() throws IOException {
        BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
        RenderResult z = RenderResult.COMPLETE;
        if (inner == null) {
            return RenderResult.COMPLETE;
        }
        // use our render context of the unwrapped layout
        ctx.pushOffset(borderSize);
        z = inner.getEmptyResult();
        ctx.pop();
        return z;
    }

    @Override
    public boolean canBreakInside() throws IOException {
        // With nothing wrapped, a break inside is allowed.
        if (inner == null) {
            return true;
        } else {
            BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
            ctx.pushOffset(borderSize);
            boolean compliant = inner.canBreakInside();
            ctx.pop();
            return compliant;
        }
    }

    @Override
    public float getFullHeight() {
        float added = 0;
        float minw = inner.getMinContentWidth((float) inner.availableWidth);
        float maxw = inner.getMaxContentWidth(inner.availableWidth);
        // Negative min or max content widths are added back as positive amounts. For example, a
        // min width of -4 and a max of 10 add 4 to inner's height.
        if (minw < 0) added -= minw;
        if (maxw < 0) added -= maxw;
        return inner.getContentHeightValue() + added;
    }

    @Override
    public float getContentHeightValue() {
        return inner.getContentHeightValue();
    }

    @Override
    public int computeHeight(float avail) throws ForcedTerminationException {
        return inner.computeHeight(avail);
    }

    @Override
    public int getContentHeight() {
        return inner.getContentHeight();
    }

    @Override
    public int getPositionX() {
        return inner.getPositionX();
    }

    @Override
    public ElementRenderer unwrap(ElementRenderer parent) {
        return null;
    }

    /**
     * The wrapper exposes no children of its own; the wrapped child is reached only through the
     * delegating methods.
     */
    @Override
    public int getChildCount3() {
        return 0;
    }

    @Override
    public int getRemainingHeight() {
        return 0;
    }

    @Override
    public Length getWidth() {
        return inner.getWidth();
    }
}
