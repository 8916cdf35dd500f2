/*
 * Renders a page-number field box whose layout queries mostly report zero, so it takes no room of
 * its own. render(phase) pushes the layout state's base width before the inherited render and pops
 * it afterwards. renderBlock draws only on a blank page renderer, and for a PAGE element it first
 * fills the page with the background color. setSize ignores the given size and passes two field
 * markers to the element's setText.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;

import java.io.IOException;
import java.util.List;

public class PageFieldBox extends ListItemRenderer2 implements PageNumberField {
	public String fieldValue;

	public PageFieldBox(Element element) {
		super(element);
	}

	@Override
	public void setSize(int width, int height) {
		element.setText("PD4MLCURPAGESMERGEFORMAT", "PD4MLNUMPAGESMERGEFORMAT");
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public int getMaxHeight2() {
		return 0;
	}

	@Override
	public int measure(LayoutState state) {
		return 0;
	}

	@Override
	public int getColumnIndex() throws IOException {
		// Calling super.getMaxHeight2 skips this class's own getMaxHeight2, which always returns
		// 0, so the inherited height is returned.
		return super.getMaxHeight2();
	}

	@Override
	public LineBreakResult render(RenderBox.LayoutPhase phase) throws IOException {
		final LayoutState state = getCanvas();
		// pushWidth here is paired with popWidth after rendering. Both must run around
		// super.render.
		state.pushWidth(state.getBaseWidth());
		final LineBreakResult lineBreakResult = super.render(phase);
		state.popWidth();
		return lineBreakResult;
	}

	@Override
	public LineBreakResult renderBlock() throws IOException {
		final PageRenderer renderer = (PageRenderer) getCanvas();
		// On a renderer that is not blank nothing is drawn and OK is returned.
		if (renderer.isBlank()) {
			if (element.getTag() != ElementType.PAGE) {
				return super.renderBlock();
			}

			// fill the whole page with the background color
			final Color2 color = element.getStyle().getColor("background-color", null);
			if (color != null) {
				// The current color is saved and restored around the fill so that later drawing
				// keeps its color.
				final Color2 savedColor = renderer.getColor();
				renderer.renderElement(color);
				// Dividing the page size by the scale converts it to unscaled units, for example a
				// width of 1200 at scale 2 gives 600.
				renderer.drawRectD(0.0, 0.0, (int) (renderer.pageSize.width / renderer.scale), 
						(int) (renderer.pageSize.height / renderer.scale));
				renderer.renderElement(savedColor);
			}
			return super.renderBlock();
		}
		return LineBreakResult.OK;
	}

	@Override
	protected void paintBox(PageRenderer renderer) {
	}

	@Override
	public LineBreakResult render(List<LayoutState.Placement> pages, int ystart, int end) {
		return LineBreakResult.OK;
	}

	@Override
	public int getBaseline(LayoutState.Placement placement) {
		// The baseline comes from the canvas's current line and not from a value stored on this
		// box.
		return getCanvas().getCurrentBaseline();
	}

	@Override
	public void setOffset2(int offset) {

	}

	@Override
	public int getBaseline() {
		return 0;
	}
}
