/*
 * Lays out a page-break element that can carry its own page format. The constructor reads a
 * minimum-space threshold from two style lengths; a positive threshold makes the break
 * conditional. During the render pass, a "fit" format fits and completes the page, while other
 * formats may name a page size, rotation and break height. An unconditional break is queued at
 * once. A conditional break waits for tryBreakPage, which emits one segment only when the
 * pagination rejects it and then clears the pending flag. The doLayout method skips empty pages,
 * ignores an almost full page and otherwise asks for a break unless one is still pending.
 */
package com.melvatro.html.doc.render;

import com.melvatro.PageSize;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;

import java.io.IOException;
import java.util.List;

public final class PageBreakBox extends LayoutBox implements Layoutable
{
	/**
	 * Space below, in resolved units, under which the break should happen; set once in the
	 * constructor.
	 */
	private int pendingSpace;
	public boolean isZeroSpace()
	{
		// Only an exact zero counts; a negative value makes both this method and hasSpace return
		// false.
		return pendingSpace == 0;
	}

	@Override
	public int getBorderSpacing(final Pagination pagination)
	{
		return 0;
	}

	@Override
	public float getMinWidth()
	{
		return 0.0F;
	}

	@Override
	public void setWidth(final float w)
	{

	}

	@Override
	public void setParent(final StyleInfo parent)
	{
		this.parent = parent;
	}

	/**
	 * True while a conditional break has not been emitted; tryBreakPage clears it after emitting a
	 * segment.
	 */
	private boolean breakPending;
	public boolean hasSpace()
	{
		return pendingSpace > 0;
	}

	public PageBreakBox(final Element node)
	{
		super(node);
		final Length lnb = node.getStyle().getLengthOr("if-below-less", 0);
		final Length pnb = node.getStyle().getLengthOr("ifspacebelowlessthan", 0);
		// The larger of the two thresholds wins. For example, 40 and 0 give 40, which makes the
		// break conditional.
		pendingSpace = Math.max(lnb.resolve(1.0F, node),pnb.resolve(1.0F, node));
		breakPending = (pendingSpace > 0);
	}

	@Override
	public RenderResult render(final ElementRenderer.WidthPass pass) throws IOException
	{
		final Pagination pr = getRenderContext();
		borderSize = new Point2(0.0F,0.0F);
		final String f = node.getStyle().getDeclaredString("pageformat","").toLowerCase();
		// "fit" in the format list, or an htmlwidth of FIT, queues a break with width -1 and
		// completes the page, and no page size is parsed.
		if (f.indexOf(CssKeyword.FIT.toString()) >= 0 || (node.getStyle().getCssValue("htmlwidth") == CssKeyword.FIT))
		{
			pr.addBreak(newPageBreak(true,0,null,false,false,false, Length.getInstance(-1.0F),pendingSpace));
			pr.fitPage();
			pr.complete();
			return RenderResult.DONE;
		}
		else {
			final Length htmlWidth = node.getStyle().getLength("htmlwidth");
			PageSize format = null;
			final String[] formats = f.split(",");
            // only the first two entries may name a page size; orientation keywords are skipped
            for (int i = 0; i < Math.min(2,formats.length); i++) {
                if (formats[i].indexOf(CssKeyword.rotate.toString())>=0 || formats[i].indexOf(CssKeyword.FIXED.toString())>=0 || formats[i].indexOf(CssKeyword.portrait.toString())>=0) continue;
                try {
                    // Entries that getInstance rejects are printed and the next entry is tried.
                    // With "rotate,X", entry 0 is skipped and X is parsed.
                    format = PageSize.getInstance(formats[i]);
                    break;
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
			// Conditional breaks are not queued here; tryBreakPage decides on them during
			// pagination.
			if (!breakPending) pr.addBreak(newPageBreak(true,0, format,
					f.indexOf(CssKeyword.rotate.toString()) >= 0,
					f.indexOf(CssKeyword.FIXED.toString()) >= 0,
					f.indexOf(CssKeyword.portrait.toString()) >= 0,
					htmlWidth, pendingSpace));
            if (f.indexOf(CssKeyword.rotate.toString()) >= 0) pr.rotatePage();
            if (htmlWidth != null && !htmlWidth.isEmpty()) {
                // A relative htmlwidth completes the page, while an absolute one sets the break
                // height from its resolved value.
                if (htmlWidth.isRelative()) pr.complete();
                else pr.setBreakHeight(htmlWidth.resolve(1.0F, node));
            }
			return RenderResult.DONE;
		}
	}

	@Override
	public ElementRenderer nextNode(final ElementRenderer child)
	{
		return null;
	}

	@Override
	public int getLevel()
	{
		return 0;
	}

	@Override
	public boolean isBreakable()
		throws IOException
	{
		return true;
	}

	@Override
	public RenderResult doLayout()
		throws IOException
	{
		final BaseRenderer2 pr = (BaseRenderer2) getRenderContext();
		// An empty page is skipped instead of being followed by another break.
		if (pr.isPageEmpty())
		{
			pr.skipPage();
			return RenderResult.DONE;

		}
		// With at most one unit left, no break is requested.
		if (pr.remainingHeight() <= 1.0F)
		{
			return RenderResult.DONE;
		}

		final CssKeyword fmt = node.getStyle().getCssName("pageformat");
		if (fmt == CssKeyword.rotate)
		{
			pr.rotatePage();
		}
		if (fmt == CssKeyword.FIT)
		{
			pr.fitPage();
		}

		if (breakPending) return RenderResult.DONE;
		// A result of 1 asks the pagination for a break at this point.
		return new RenderResult(1,pr);
	}

	@Override
	public int getDepth()
	{
		// setParent must have been called first, because the depth is read from the parent.
		return parent.getDepth();
	}

	@Override
	public int acceptsBreakHeight(final Pagination.PageBreak pb)
	{
		return getRenderContext().getHeight();
	}


	@Override
	public RenderResult tryBreakPage(final List<Pagination.PageBreak> out, final int startY, int bottom)
	{
		RenderResult result = RenderResult.DONE;
		if (breakPending)
		{
			final BaseRenderer2 pr = (BaseRenderer2) getRenderContext();
			pr.setPosition(borderSize);
			// The break is considered only when the remaining height plus the threshold exceeds
			// startY plus the page height. For example, remaining 100, threshold 50, startY 0 and
			// page height 120 give 150 > 120.
			if (pr.remainingHeight() + pendingSpace > startY+pr.getPageHeight())
			{
				Pagination.PageBreak pbr = null;
				if (pendingSpace > 0 && getContainer() != null)
				{
					// A segment from the enclosing container's box at its minimum content height
					// is preferred; otherwise a segment at 0 from this box is used.
					final LayoutBox pageBreaks = getContainer().findBox(this);
					if (pageBreaks != null)
					{
						pbr = pageBreaks.createSegment(true,pageBreaks.getMinContentPx());
					}
				}
				if (pbr == null) pbr = createSegment(true, 0);
				if (!pr.acceptsBreak(pbr))
				{
					out.add(pbr);
					result =  new RenderResult(1,pr);
					// Clearing the flag makes sure the conditional break is emitted at most once.
					breakPending = false;
				}
			}
			// Reached whenever a break was pending, whether or not a segment was added.
			pr.endRender();
		}
		return result;
	}

	@Override
	public char getMarker()
	{
		return (char) 32;
	}
}
