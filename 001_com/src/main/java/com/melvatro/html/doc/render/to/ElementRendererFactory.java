/*
 * Chooses the render box for a document element, first by its computed CSS display value and then
 * by its tag or element type. createRenderer returns null for display none, and for several
 * childless table, caption and block elements, so those elements get no box. Elements with no
 * display value, including every BodyElement, are handled by tag and by their width and height
 * properties. Positioned and fixed elements also register their new box with the element's
 * renderer container. Any case not matched falls back to a text renderer, and createBoxRenderer
 * always builds a block renderer.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssName;
import com.melvatro.css.Term;
import com.melvatro.html.doc.elements.BodyElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.ListItemElement;
import com.melvatro.html.doc.elements.PageBreakElement;
import com.melvatro.html.doc.elements.RendererContainer;
import com.melvatro.html.doc.elements.ReplacedElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.TextBlockElement;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.CaptionRender;
import com.melvatro.html.doc.render.CellRender;
import com.melvatro.html.doc.render.ColumnBox;
import com.melvatro.html.doc.render.ColumnGroupRenderer;
import com.melvatro.html.doc.render.DisplayFilterRenderer;
import com.melvatro.html.doc.render.EmptyBoxRenderer;
import com.melvatro.html.doc.render.FloatPlaceholder;
import com.melvatro.html.doc.render.HeadingAnchor;
import com.melvatro.html.doc.render.ImageRender;
import com.melvatro.html.doc.render.InlineBlockRenderer;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.ListBoxRenderer;
import com.melvatro.html.doc.render.PageBreakBoxRenderer;
import com.melvatro.html.doc.render.PageBreakRender;
import com.melvatro.html.doc.render.PageNumberRender;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RuleRender;
import com.melvatro.html.doc.render.SelectBoxRenderer;
import com.melvatro.html.doc.render.SelectRenderer;
import com.melvatro.html.doc.render.TableRenderer2;
import com.melvatro.html.doc.render.TableRowGroupRender;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.parser.MarkupStrings;

public class ElementRendererFactory extends RendererFactory {

	public ElementRendererFactory() {
		super(true);
	}

	@Override
	public RenderBox createRenderer(
			DocElement element,
			RenderBox parent)
			throws ForcedTerminationException {
		RenderBox result = null;
		// A BodyElement is given a null display here, so it always takes the no-display branch
		// below, whatever its style says.
		CssName blockDisplay = element instanceof BodyElement ? null : element.getCssDisplay();
		// A display of none produces no renderer at all, so the element and its subtree get no
		// box.
		if (blockDisplay == CssName.none) {
			result = null;
		} else if (blockDisplay == null) {
			// For the body tag, a before or after page break of always, left or right wraps the
			// element in a PageBreakElement. For example, page-break-after: left with no break
			// before still sets needPageBreak and yields a PageBreakRender.
			if (element.getTag() == MarkupStrings.BODY) {
				boolean needPageBreak = false;
				Term breakBefore = element.getStyle().getProperty("page-break-before");
				if (breakBefore == CssName.always || breakBefore == CssName.left ||
						breakBefore == CssName.right) {
					needPageBreak = true;
				}
				Term breakAfter = element.getStyle().getProperty("page-break-after");
				if (breakAfter == CssName.always || breakAfter == CssName.left ||
						breakAfter == CssName.right) {
					needPageBreak = true;
				}
				if (needPageBreak) {
					result = new PageBreakRender(new PageBreakElement(element));
				} else {
					result = new PageBreakBoxRenderer(element);
				}
			} else if (element.getTag() == MarkupStrings.IMG) {
				result = new ImageRender(element);
			} else if (element.getTag() == MarkupStrings.PAGE_BREAK) {
				result = new PageBreakRender(element);
			} else if (element.getTag() == MarkupStrings.FLOAT) {
				result = new FloatPlaceholder(element);
			} else {
				// A non-body element with an explicit width or height becomes a block even without
				// a display value; width set with height unset is enough to choose BlockRender.
				if (!(element instanceof BodyElement) &&
						(element.getStyle().getProperty("width") != null ||
								element.getStyle().getProperty("height") != null)) {
					result = new BlockRender(element);
				} else {
					result = new TextRender(element, layoutFlag);
					// Positioned and fixed text renderers are also added to the element's renderer
					// container. The casts assume the element is a ContainerElement whose
					// container is a RendererContainer, and throw ClassCastException otherwise.
					if (element.getTag() == MarkupStrings.POSITIONED || element.getTag() == MarkupStrings.FIXED) {
						((RendererContainer) ((ContainerElement) element).getRendererContainer()).addRenderer(result);
					}
				}
			}
		} else if (element.getTag() == MarkupStrings.POSITIONED) {
			// Both positioned and fixed elements with a display value get a base box carrying the
			// factory's layout flag, registered with the renderer container under the same cast
			// assumptions.
			result = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
			((RendererContainer) ((ContainerElement) element).getRendererContainer()).addRenderer(result);
		} else if (element.getTag() == MarkupStrings.FIXED) {
			result = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
			((RendererContainer) ((ContainerElement) element).getRendererContainer()).addRenderer(result);
		} else if (element.getTag() == MarkupStrings.SCRIPT ||
				element.getTag() == MarkupStrings.STYLE ||
				element.getTag() == MarkupStrings.META ||
				element.getTag() == MarkupStrings.TITLE ||
				element.getTag() == MarkupStrings.HEAD ||
				element.getTag() == MarkupStrings.NOSCRIPT) {
			result = new PageNumberRender(element);
		} else if (element.getTag() == MarkupStrings.BR || element.getTag() == MarkupStrings.HR) {
			result = new EmptyBoxRenderer(element);
		} else if (element.getTag() == MarkupStrings.DIV) {
			result = new BlockRender(element);
		} else if (element.getTag() == MarkupStrings.HR_RULE) {
			result = new RuleRender(element);
		} else if (element.getTag() == MarkupStrings.SELECT_LIST) {
			result = new ListBoxRenderer(element);
		} else if (element.getTag() == MarkupStrings.A) {
			result = new HeadingAnchor(element);
		} else if (element.getTag() == MarkupStrings.OPTION) {
			result = new SelectRenderer(element);
		} else if (element.getTag() == MarkupStrings.IMG) {
			result = new ImageRender(element);
		} else if (element instanceof InputElement) {
			result = new InlineBlockRenderer(element);
		} else if (element instanceof ReplacedElement) {
			result = new DisplayFilterRenderer(element);
		} else if (element.getTag() == MarkupStrings.LI) {
			// The element must be a ListItemElement for this cast. A list style of image renders
			// the item as an image; any other list style uses InputRenderer.
			if (((ListItemElement) element).getListStyle() == CssName.image) {
				result = new ImageRender(element);
			} else {
				result = new InputRenderer(element);
			}
		} else if (element.getTag() == MarkupStrings.SELECT) {
			result = new SelectBoxRenderer(element);
		} else if (element.getTag() == MarkupStrings.BLOCK_TAG) {
			result = new BlockRender(element);
		} else if (blockDisplay == CssName.table || blockDisplay == CssName.inlineTable ||
				(blockDisplay == CssName.inline && element.getTag() == MarkupStrings.WBR)) {
			// Table and inline-table elements, plus an inline WBR, need a paragraph tag or at
			// least one child, otherwise no box is made. The element must be a TextBlockElement
			// for the cast.
			if (element.getTag() == MarkupStrings.PARAGRAPH || element.getChildCount() != 0) {
				result = new TableRenderer2((TextBlockElement) element);
			} else {
				result = null;
			}
		} else if (blockDisplay == CssName.tableCaption) {
			// Captions, block elements and all three row-group kinds share this rule: with zero
			// children they return null, otherwise they get their box.
			if (element.getChildCount() == 0) {
				result = null;
			} else {
				result = new CaptionRender(element);
			}
		} else if (blockDisplay == CssName.BLOCK) {
			if (element.getChildCount() == 0) {
				result = null;
			} else {
				result = new BlockBox(element);
			}
		} else if (blockDisplay == CssName.tableCell) {
			result = new CellRender(element);
		} else if (blockDisplay == CssName.TABLE_COLUMN) {
			// A table-column display requires the element to be a TableElement for this cast.
			result = new ColumnBox((TableElement) element);
		} else if (blockDisplay == CssName.tableRowGroup) {
			if (element.getChildCount() == 0) {
				result = null;
			} else {
				result = new TableRowGroupRender(element);
			}
		} else if (blockDisplay == CssName.tableHeaderGroup) {
			if (element.getChildCount() == 0) {
				result = null;
			} else {
				result = new TableRowGroupRender(element);
			}
		} else if (blockDisplay == CssName.tableFooterGroup) {
			if (element.getChildCount() == 0) {
				result = null;
			} else {
				result = new TableRowGroupRender(element);
			}
		} else if (blockDisplay == CssName.TABLE_COLUMN_GROUP) {
			result = new ColumnGroupRenderer(element);
		} else if (blockDisplay == CssName.listItem) {
			result = new BlockRender(element);
		} else if (blockDisplay == CssName.FLOW_ROOT || blockDisplay == CssName.inlineBlock ||
				blockDisplay == CssName.flex || blockDisplay == CssName.inlineFlex) {
			result = new BlockRender(element);
		} else {
			// Any display value not matched above, such as inline, falls back to a text renderer
			// carrying the layout flag.
			result = new TextRender(element, layoutFlag);
		}
		return result;
	}

	@Override
	public RenderBox2 createBoxRenderer(DocElement element, RenderBox parent) {
		// Both the element's display and the parent are ignored here; every element gets a
		// BlockRender.
		return new BlockRender(element);
	}
}
