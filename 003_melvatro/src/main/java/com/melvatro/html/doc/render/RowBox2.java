/*
 * Lays out and draws a row that holds at most one kept item. addCell takes each FlexItem, grows
 * the row's vertical extents to fit the item's baseline and height, places it at the current
 * content width and stores it in `child`. Text nodes are passed on to placeBlock instead. The
 * later passes (drawing, measuring, page splitting, break checks, dumping) all hand off to that
 * one `child`, and most of them wrap the work in a push and pop of this box's metrics state. The
 * inherited fields topExtent, bottomExtent, contentWidth and remainingWidth are shared between
 * addCell and getContentHeight.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderCanvas.ContextEntry;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.LayoutContext;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RowBox2 extends LayoutBox
{
    /**
     * Only the last FlexItem given to addCell is kept, because each call replaces the previous
     * one. It stays null until a FlexItem arrives; isBlank, isEmptyStart and measureSingleChild
     * treat null as an empty row, while getContentHeight and splitAcrossPages expect it to be set.
     */
    public FlexItem child;
    
    public RowBox2(BaseRenderer owner, LayoutContext layoutctx, boolean b, int nestingLevel)
    {
        super(owner, layoutctx, b, nestingLevel);
    }
    
    @Override
    public RenderResult addCell(ElementRender child, RenderCanvas gc)
    {
        // Only FlexItem and TextNode are handled; any other child is ignored and OK is still
        // returned.
        if(child instanceof FlexItem)
        {
            FlexItem item = (FlexItem)child;
            float itemWidth = item.getWidth();
            int itemHeight = item.getOuterHeight();
            int baseline = item.getBaseline(gc);
            
            // Example: topExtent 10, bottomExtent 30 gives an available height of 20; an item 40
            // high with baseline 12 needs 28, so the extents become top max(10,12)=12 and bottom
            // 12+28=40.
            float availableHeight = (bottomExtent - topExtent);
            float neededHeight = itemHeight - baseline;
            
            // The extents only ever grow here: top rises to the baseline and the span becomes the
            // larger of the old span and the needed height.
            if(baseline > topExtent || itemHeight > bottomExtent || (neededHeight > availableHeight))
            {
                topExtent = Math.max(topExtent, baseline);
                
                if(availableHeight > neededHeight)
                {
                    bottomExtent = topExtent + ((int)availableHeight);
                }
                else
                {
                    bottomExtent = topExtent + ((int)neededHeight);
                }
            }
            
            // Each item starts at the x reached by the items before it, so items sit side by side.
            item.setX(contentWidth);
            
            // When the item starts a line and is wider than the space left, the left metric moves
            // left by the overflow; a width of 120 with 100 remaining moves it by 20.
            if(((BaseRenderer)child).isAtStart())
            {
                if(itemWidth > remainingWidth)
                {
                    metrics.adjust(metrics.getLeft() - (itemWidth - remainingWidth));
                }
            }
            
            // remainingWidth can go negative, and the int cast truncates the fraction.
            this.remainingWidth = (int)(remainingWidth - itemWidth);
            this.contentWidth += itemWidth;
            
            // With a fixed width, contentWidth is clamped to maxWidth3 after the item is added.
            if(fixedWidth && contentWidth > maxWidth3)
            {
                contentWidth = maxWidth3;
            }
            
            item.setParent(this);
            this.child = item;
            
            return RenderResult.OK;
        }
        else 
        if(child instanceof TextNode)
        {
            // The text node is placed at offset 0 and placeBlock's result is returned; `child` is
            // not changed.
            return placeBlock(child, 0, gc);
        }
        
        return RenderResult.OK;
    }

    @Override
    public void renderChildren(RenderOutput gc, Map<String,ElementRender> ids)
    {
        if(this.child != null)
        {
            renderChild(gc, ids, this.child);
            this.child.renderChildren(gc, ids);
        }
    }

    @Override
    public RenderResult draw(RenderOutput g) throws IOException
    {
        RenderResult ret = RenderResult.OK;
        // Pushing the metrics state keeps the translation and the child's drawing local; popState
        // restores it after endTranslate.
        g.pushState(this.metrics.getState());
            
            g.translateX(contentWidth);
            
            if(this.child != null)
            {
                CssValue id = this.child.element.getStyle().getKeyword("id");
                
                if(id != null)
                {
                    float absY = g.getPosition().getY();
                    
                    // An anchor is added only when the child's style has an id and the current y
                    // lies within [0, page height); it is raised by this box's top padding.
                    if(absY >= 0 && absY < g.getPageHeight())
                    {
                        g.addAnchor(absY - this.getPaddingTop(availableWidth), id.toString());
                    }
                }
                
                ret = this.child.draw(g);
            }
            
            g.endTranslate();
            
        g.popState();
        
        return ret;
    }

    @Override
    public int getContentHeight(RenderOutput gc, ContextEntry ce) throws IOException
    {
        gc.pushState(this.metrics.getState());
            
            // Taken before measuring so the child's growth can be added to bottomExtent
            // afterwards.
            final int lastHeight = (int)this.child.offset.getValue() + this.child.getOuterHeight();
            
            int ch;
            
            if(this.child instanceof InlineBlockBox)
            {
                float gcx = gc.getPosition().getY();
                
                // The left offset is the context offset minus the current y. The cursor is
                // returned as the height, and the line advances only when that offset is non-zero.
                final int offset = ce.getOffset() - ((int)gcx);
                
                metrics.setLeftOffset(offset);
                
                ch = gc.getCursor();
                
                if(offset != 0)
                {
                    gc.advanceLine();
                }
            }
            else
            {
                ch = this.child.getContentHeight(gc, ce);
            }
            
            final int currentHeight = (int)this.child.offset.getValue() + this.child.getOuterHeight();
        
        gc.popState();
        
        // Example: offset plus outer height goes from 50 before to 65 after, so bottomExtent grows
        // by 15 and the row follows the child's height change.
        this.bottomExtent += currentHeight - lastHeight;
        
        return ch;
    }

    @Override
    public RenderResult splitAcrossPages(RenderOutput gc, List<ContextEntry> l, int offset, int imageableHeight) throws IOException
    {
        RenderResult ret = RenderResult.OK;

        gc.pushState(this.metrics.getState());
        
            float top = gc.getPosition().getY();
            
            // The row is skipped when it ends at or above the page's top offset, or starts below
            // the page's bottom; state is popped before the early return.
            if((top + this.getHeight() <= offset) || (top > offset + imageableHeight))
            {
                gc.popState();
                
                return ret;
            }
            
            // When the child avoids breaking inside and the row crosses the page bottom, a row
            // shorter than a page asks for a break; the entry is queued and result 1 returned only
            // if the canvas cannot fit it. Rows taller than a page go on to the child's own
            // splitting.
            if(this.child.pageBreakInside && top + this.getHeight() > offset + imageableHeight)
            {
                if(this.getHeight() < gc.getPageHeight())
                {
                    BaseRenderer pe = this.isCellOwner() ? this.getParentBox() : this.child;
                    ContextEntry ce = newBreakAt(true, 0);
                    
                    if(!gc.fits(ce))
                    {
                        l.add(ce);

                        ret = new RenderResult(1, gc);
                    }

                    gc.popState();
                    
                    return ret;
                }
            }
            
            ret = child.splitAcrossPages(gc, l, offset, imageableHeight);
            
        gc.popState();
        
        return ret;
    }
    
    @Override
    public boolean allowsBreakAt(int y)
    {
        // A break is allowed unless the child refuses it; with no child, any y is allowed.
        boolean canBreak = true;
        
        if(this.child != null)
        {
            canBreak &= this.child.allowsBreakAt(y);
        }
        
        return canBreak;
    }
    
    @Override
    public BaseRenderer getNextBox2()
    {
        return this.child;
    }

    @Override
    public boolean isBlank()
    {
        // Nested rows are never blank; a top-level row is blank when it has no child or the
        // child's display is none.
        if(nestingLevel > 0)
        {
            return false;
        }
        
        if(this.child == null)
        {
            return true;
        }
        
        if(this.child.element.getDisplayKeyword() == CssKeyword.NONE)
        {
            return true;
        }
        
        return false;
    }

    @Override
    public boolean hasOnlyEmptyText(LayoutBox in)
    {
        return false;
    }

    @Override
    public StringBuilder dump(int mode, int level)
    {
        // Writes a "<row> (left, top)" line, then the child's dump one level deeper.
        StringBuilder m = indent(level);
            
            StringBuilder t = new StringBuilder(m);
            t.append("<row> (").append((int)metrics.getLeft()).append(", ").append((int)metrics.getTop()).append(")\n");
            
            if(this.child != null)
            {
                t.append(child.dump(mode, level + 1));
            }
            
        return t;
    }

    @Override
    public float measureSingleChild(float widthLimit)
    {
        if(this.child == null)
        {
            // -1 means there is no child to measure.
            return -1;
        }
        
        return this.child.computeMaxWidthChain(widthLimit);
    }

    @Override
    public boolean isEmptyStart()
    {
        if(this.child == null)
        {
            return true;
        }
        
        final BaseRenderer mouth = this.child;
        
        // The row counts as an empty start when the child has layout kind 0 and is neither a
        // BlockBox nor an InlineBlockBox.
        if(mouth.getLayoutKind() == 0 && !(mouth instanceof BlockBox) && ! (mouth instanceof InlineBlockBox))
        {
            return true;
        }
        
        return false;
    }

    @Override
    public boolean hasSingleReplacedChild()
    {
        // True whenever any child is stored, whatever its type.
        return this.child != null;
    }

    public boolean hasTextChild()
    {
        return this.child == null ? false : this.child instanceof InlineBlockBox;
    }
    
    @Override
    public boolean hasNoChildren() 
    {
        // Reads the inherited children list, not the single `child` field set by addCell.
        return this.children.size() == 0;
    }
}
