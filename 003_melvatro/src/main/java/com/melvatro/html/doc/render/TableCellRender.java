/*
 * Writes one table cell to a RenderOutput: opens the cell and a TD tag with the element's class,
 * extra tag data and rtl direction when needed, sets horizontal and vertical alignment, writes the
 * children, and closes the cell. A cell without children, or whose children all have blank text,
 * gets a single no-break space instead.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;

public final class TableCellRender extends LayoutBox2 {

	public TableCellRender(Element element) {
		super(element);
	}

	@Override
	public RenderResult render(RenderOutput output) throws IOException {
		output.openCell(element.getCellStyle());
		output.openTag(
				  RenderCanvas.StructureTag.TD
				, false
				, element.getStyle().getCssClass()
				, null
				, 0.0F
				, 0.0F
				, getTagExtra()
				, (isRtl() || element.isRightToLeft()? "rtl": null));
		// The default alignment follows the element's direction, right for right-to-left and left
		// otherwise.
		output.setAlign(element.alignValue(element.isRightToLeft()? "right": "left"));
		output.setVerticalAlign(element.getStyle().getValue("vertical-align", null));

		if (children != null) {
			// find whether there is at least one non-space text
			boolean hasNonSpaceContents = false;
                  // The scan stops at the first child with non-blank text, checking for
                  // termination before each child.
                  for (Object child : children) {
                        output.checkTermination();
                        if (((RenderNode) child).element.getText().trim().length() != 0) {
                              hasNonSpaceContents = true;
                              break;
                        }
                  }

			if (hasNonSpaceContents) {
				RenderNode lastRendered = null;
				for(Object boxRender : children) {
					output.checkTermination();
					RenderNode aux = (RenderNode)boxRender;
					// A TextNode right after a rendered non-empty BaseRenderer is skipped. A blank
					// BoxRender other than the keep-whitespace tag is written only after a node
					// with text and then clears lastRendered, so a second blank box in a row is
					// skipped.
					if (lastRendered instanceof BaseRenderer
						&& !lastRendered.isEmptyText()
						&& aux instanceof TextNode
						) {
						; // text right after a non-empty BaseRenderer is not rendered
					} else if (aux instanceof BoxRender
						&& aux.element.getTagName() != ParserHandler.KEEP_WHITESPACE_TAG
						&& aux.element.getText().trim().length() == 0) {
						// whitespace is rendered only after non-empty text
						if (lastRendered != null && lastRendered.element.getText().trim().length() > 0) {
							lastRendered = null;
							aux.render(output);
						}
					} else {
						aux.render(output);
						lastRendered = aux;
					}
				}
			} else {
				output.writeText("\u00A0", 0, 0);
			}
		} else {
			output.writeText("\u00A0", 0, 0);
		}

		output.closeCell(false);
		return RenderResult.DONE;
	}

	@Override
	public boolean isRtl() {
		return element.getDirectionContext().isRtlEnabled();
	}
}
