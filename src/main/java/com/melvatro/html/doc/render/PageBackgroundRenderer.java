/*
 * Renders an element as a page background layer. It reports zero height and baseline so it takes
 * no space in the flow, while getOwnContentHeight still exposes the outer height from ListItem.
 * Its content is laid out at the page's base width. When its parent is the body, it fills the
 * whole page with its background-color before painting the content. Range rendering, float
 * ordering and the PageRenderer paint hook do nothing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;
import java.util.List;

public class PageBackgroundRenderer extends ListItem implements LinkAware {
	public String pageText;

	public PageBackgroundRenderer(DocElement element) {
		super(element);
	}

	@Override
	public void updatePageFields(int currPageNo, int numPages) {
		// The page numbers are ignored. The element receives the PAGE and NUMPAGES field codes in the
		// escapes the RTF writer turns into braces and backslashes.
		element.setText("$[<]$[/]field $[<]$[/]*$[/]fldinst PAGE $[/]$[/]*MERGEFORMAT$[>]$[>]",
				"$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
	}

	@Override
	public int getResolvedHeight() {
		return 0;
	}

	@Override
	public int getOuterHeight() {
		return 0;
	}

	@Override
	public int getBaselineOffset(LayoutState state) {
		return 0;
	}

	@Override
	public int getOwnContentHeight() {
		return super.getOuterHeight();
	}

	@Override
	public LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException {
		LayoutState out = getOutput();
		// The base width replaces the enclosing width only for this layout; the pop must follow so
		// later boxes see the previous width again.
		out.pushWidth(out.getBaseWidth());
		LineBreakResult superRes = super.layout(phase);
		out.popWidth();
		return superRes;
	}

	@Override
	public LineBreakResult paint() throws IOException {
		final PageRenderer out = (PageRenderer) getOutput();
		// Painting is allowed only at page top; anywhere else nothing is drawn.
		if (!out.isComplete())
			return LineBreakResult.OK;

		if (element.getParent().getTag() == ElementKind.BODY) {
			RgbaColor rgb = element.getStyle().getColor("background-color", (RgbaColor) null);
			if (rgb != null) {
				// The previous colour is restored after the fill so later drawing keeps it.
				RgbaColor oldRgb = out.getColor();
				out.setColor(rgb);
				// The page size is divided by scale, so page width 1200 at scale 2 fills 600
				// units.
				out.fillRect(0, 0, (int) (out.pageSize.width / out.scale), (int) (out.pageSize.height / out.scale));
				out.setColor(oldRgb);
			}
		}

		return super.paint();
	}

	@Override
	protected void paint(PageRenderer out) {
	}

	@Override
	public LineBreakResult renderRange(List<Placement> placements, int firstIndex, int lastIndex) {
		return LineBreakResult.OK;
	}

	@Override
	public int getPendingOffset(Placement item) {
		// The offset is the output's current entry count and does not depend on the item.
		return getOutput().entryCount();
	}

	@Override
	public void setFloatOrder(int order) {
	}

	@Override
	public int getFloatOrder() {
		return 0;
	}
}
