/*
 * Renders one layout box, either a list, a list item or a block container, onto a PageRenderer.
 * renderBlock works in a fixed order: page-break-before, then a frame, cell or decorated row when
 * the box needs one, then list opening and the item marker, then the children, then closing calls
 * that match whatever was opened, then page-break-after. The flags createCellDrawn,
 * createStyleDrawn and listItemPrinted carry what was opened through to the closing section. For
 * an LI under an OL, the marker text comes from getExtraHeight, which computes and caches the
 * item's ordinal and recurses through earlier LI siblings. The private helpers search child lists
 * for nested page breaks and for following content.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Alignments.TextAlign;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.LeafElement;
import com.melvatro.html.doc.render.ListNumbering.RomanNumeral;
import com.melvatro.html.doc.render.to.Frames.FrameType;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;
import com.melvatro.html.parser.Tag;
import com.melvatro.rtf.CellSpec;
import java.io.IOException;
import java.util.Iterator;

public class ListItemRender extends LayoutBox2
{
	//Constructor
	public ListItemRender(Element element)
	{
		super(element);
	}

	//Variables
	private int itemIndex = -1; //Index set to -1 and keep reset until properlly set

	//Functions
	//Computes the zero-based ordinal of this list item once and caches it
	@Override
	protected int getExtraHeight() throws IOException
	{
		// A negative itemIndex means the ordinal is not yet known. Once set it is returned
		// unchanged, so a later style change does not renumber the item.
		if(itemIndex < 0)
		{
			if(this.element.getTag() == ElementType.LI)
			{
				// An explicit "value" sets the ordinal directly, so value 3 gives itemIndex 2. A
				// missing value, zero or a negative value falls through to counting by position.
				int value = getStyle().getInt("value", -1);

				if(value < 0)
				{
					int childCount = this.parent.getChildCount();

					LayoutBox first = null;
					LayoutBox2 previous = null;

					// The scan walks the parent's children up to this box and records the first LI
					// child and the last LI before this one. Non-LI siblings are skipped, so they
					// never shift the numbering.
					for (int i = 0; i < childCount; i++)
					{
						if(null == first && this.parent.getChildAt(i).getElement().getTag() == ElementType.LI)
							first = (LayoutBox)this.parent.getChildAt(i);

						if(this.parent.getChildAt(i) == this)
							break;

						if(this.parent.getChildAt(i).getElement().getTag() == ElementType.LI)
							previous = (LayoutBox2)this.parent.getChildAt(i);
					}

					// Only the list's first LI honours the parent's "start", so start 5 gives
					// itemIndex 4. A start that is missing or not positive falls through to
					// counting.
					if(first == this)
					{
						short start = (short) this.parent.getStyle().getInt("start", -1);
						if (start > 0)
						{
							itemIndex = (short) (start - 1);
							
							return itemIndex;
						}
					}

					// With no earlier LI the ordinal is 0. Otherwise it is the previous item's
					// ordinal plus one, which computes and caches that item's ordinal first. With
					// no values set, the third item gets 2, and an item after one with value 10
					// gets 10.
					if(previous == null)
						itemIndex = 0;
					else
						itemIndex = (short)(1 + previous.getExtraHeight());
				}
				else
					itemIndex = (short)(value -1);
			}
			else
				itemIndex = 0;
		}
		return itemIndex;
	}

	@Override
	public LineBreakResult renderBlock() throws IOException
	{
		// The canvas must be a PageRenderer or the cast throws. beginItem is called before the
		// visibility check, so hidden boxes still register an item.
		PageRenderer renderer=(PageRenderer) getCanvas();
		renderer.beginItem();
		// A hidden box returns at once: no frame, no marker, no children and no page breaks.
		if("hidden".equals(element.getStyle().getStringOr("visibility", "visible")))
		{
			return LineBreakResult.OK;
		}
		boolean createCellDrawn = false;
		boolean createStyleDrawn = false;
		boolean listItemPrinted = false;
		// dir is "rtl" when isEmpty() or the element is right-to-left, and null otherwise.
		String dir = (!isEmpty() && !element.isRtl())?null:"rtl";
		// A marker box only sets direction, margins and background. It skips page-break-before,
		// the frame and cell setup, and all closing calls.
		if(isMarker())
		{
			renderer.setRtl(isEmpty() || element.isRtl(), true);
			renderer.setMargins(getMarginLeft(), getMarginTop(), getMarginRight(), getMarginBottom());
			Color2 color=element.getStyle().getColor("background-color", null);
			renderer.setBackground(color);			
		}
		else
		{
			// Only ALWAYS, PAGE and LEFT start a new page before the content. Any other value, or
			// none, adds no break.
			AttributeValue pageBreakBefore = element.getStyle().getAttribute("page-break-before");
			if (pageBreakBefore == CssDisplay.ALWAYS   ||
				pageBreakBefore == CssDisplay.PAGE     ||
				pageBreakBefore == CssDisplay.LEFT      )
				renderer.startDocument();
		}
		renderer.setFont(element.getFont());
		
		if(element.getTag()!=ElementType.ROOT && !isMarker())
		{
			// An anchored box gets a TD frame. The font is set again after the frame is drawn so
			// that the frame's content uses the element's font.
			if (isAnchored())
			{
				renderer.drawFramed(FrameType.TD, false,
				                    element.getCellId(), "",
				                    0, 0, getLang(), dir);
				renderer.setFont(element.getFont());
			}
			else
			{
				// For a list or table, the code looks back past leaf elements to the nearest
				// earlier element sibling. If that sibling is also a list or table,
				// underlineNeeded is set and setUnderline is not called.
				if(element.getTag() == ElementType.OL ||element.getTag() == ElementType.UL || element.getTag() == ElementType.TABLE || element.getTag() == ElementType.TD )
				{
					// a list or table that directly follows another list or table gets no new paragraph
					boolean underlineNeeded = false;

					if( element.getParent().getTag() == ElementType.LI    || element.getParent().getTag() == ElementType.UL || element.getParent().getTag() == ElementType.OL || element.getParent().getTag() == ElementType.DIV || element.getParent().getTag() == ElementType.SPAN )
					{
						int posPrev = element.getParent().indexOfChild(element)-1;
						while (posPrev >= 0)
						{
							Element ePrev = element.getParent().getChild(posPrev);

							if(ePrev instanceof LeafElement)
							{
								posPrev--;
								continue;
							}

							if( ePrev.getTag() == ElementType.OL || ePrev.getTag() == ElementType.UL || ePrev.getTag() == ElementType.TABLE || ePrev.getTag() == ElementType.TD)
							{
								underlineNeeded = true;
								break;
							}

							break;
						}
					}

					// setUnderline is only called when the parent is not OL or UL. It gets true
					// when the parent is LI, TABLE or TD, so a UL inside an LI that follows only
					// text calls setUnderline(true).
					if( false == underlineNeeded && element.getParent().getTag() != ElementType.OL && element.getParent().getTag() != ElementType.UL )
					{
						boolean newPara = false;

						if(element.getParent().getTag() == ElementType.LI || element.getParent().getTag() == ElementType.OL || element.getParent().getTag() == ElementType.UL || element.getParent().getTag() == ElementType.TABLE || element.getParent().getTag() == ElementType.TD)
							newPara = true;

						if(false == underlineNeeded)
							renderer.setUnderline(newPara);
					}

					boolean isDirectChild = true;
				}
				else if(element.getTag() != ElementType.LI && element.getTag() != ElementType.DIV && element.getTag() != ElementType.SPAN && this.getParent().element.getTag() != ElementType.OL && this.getParent().element.getTag() != ElementType.UL && element.getTag() != ElementType.HR
						&& (!getParent().isAnchored() || !element.getParent().isFirstChild(element)))
				{
					TextAlign cellAlign = null;
					// doTitle is set for a box that is not renderable, in strict mode or directly
					// inside an LI. It always takes the decorated-row path and zeroes the side
					// offsets there.
					boolean doTitle = !isRenderable() && (renderer.isStrictMode() || getParent().element.getTag() == ElementType.LI);

					// A borderless, non-title box is drawn as a plain cell. The vertical margins
					// are halved, the horizontal margins are kept whole, and padding is added, so
					// margin-top 20 with padding-top 4 gives 14. createCellDrawn marks it for
					// closing with closeNode or fillRectD.
					if(!doTitle && getBorderLeft() <= 0 && getBorderTop() <= 0 && getBorderRight() <= 0 && getBorderBottom() <= 0)
					{
						int Ms_T = getMarginTop()/2;
						int Ms_B = getMarginBottom()/2;
						int Ms_L = getMarginLeft();
						int Ms_R = getMarginRight();

						Ms_L += getPaddingLeft();
						Ms_T += getPaddingTop();
						Ms_R += getPaddingRight();
						Ms_B += getPaddingBottom();

						renderer.drawStyle(cellAlign);
						renderer.drawCell(false, Ms_L, Ms_T, Ms_R, Ms_B,
						                  element.getCellId(),
						                  element.getStyle().getColor("background-color", null),
						                  null, 0f, 0f, getLang(), dir, isRenderable());
						
						createCellDrawn=true;
					}
					else
					{
						// Each offset is half the margin, and padding is added only when that half
						// is zero. Margin-left 10 with padding 6 gives 5. Margin 0 or 1 with
						// padding 6 gives 6, because 1/2 is 0.
						int offsetTop = getMarginTop()/2;
						int offsetBottom = getMarginBottom()/2;
						int offsetLeft = getMarginLeft()/2;
						int offsetRight = getMarginRight()/2;

						offsetLeft += (offsetLeft > 0)?0:getPaddingLeft();
						offsetTop += (offsetTop > 0)?0:getPaddingTop();
						offsetRight += (offsetRight > 0)?0:getPaddingRight();
						offsetBottom += (offsetBottom > 0)?0:getPaddingBottom();
						int behindTextShift=0;
						// Inside an LI, the shift adds up padding and margin on the start side of
						// every ancestor box that has an element. That side is the right for
						// right-to-left text and the left otherwise.
						if(getParent().getElement().getTag() == ElementType.LI)
						{
							LayoutBox parent = getParent();
							boolean rightSide = element.isRtl();
							while( parent instanceof LayoutBox && parent.element != null)
							{
								if(rightSide)
									behindTextShift += parent.getPaddingRight() + parent.getMarginRight();
								else
									behindTextShift += parent.getPaddingLeft() + parent.getMarginLeft();

								parent = parent.getParent();
							}
						}
						// alwaysReachBottom holds for a first child with a baseline box. For a
						// title box it also zeroes the top and bottom offsets.
						boolean alwaysReachBottom=((null == (getParent().getPreviousSibling(this))) && null != getBaselineBox());
						renderer.drawDecorated(element.getStyle().getColor("background-color", null), true,
						                       getCellWidth(), 0,                 
						                       (doTitle?0:offsetLeft)+behindTextShift, doTitle && alwaysReachBottom?0:offsetTop, doTitle?0:offsetRight, doTitle && alwaysReachBottom?0:offsetBottom,
						                       null, getLang(), dir);

						boolean fixedHeight = element.getStyle().getInt("height", -1) > 0;
						// The default colour applies only when "bordercolor" is absent. Each
						// per-side border colour style overrides it for that side.
						Color2 defaultBorder = new Color2(15526360);
						Color2 borderColor = element.getStyle().getColor("bordercolor", defaultBorder);
						CellSpec[] cells = new CellSpec[1];
						boolean keepTogether = "avoid".equalsIgnoreCase(element.getStyle().getStringOr("page-break-inside", "auto"));
						// The cell width excludes both horizontal margins but keeps padding and
						// borders.
						int width = (int)(getCellWidth() - getMarginRight() - getMarginLeft());
						cells[0] = new CellSpec();
						cells[0].blockAlign = cellAlign;
						cells[0].width = width;
						// Without a positive height style the cell height is 32767, the largest
						// short value. Otherwise it is the content height.
						if(!fixedHeight && element.getStyle().getInt("height", -1) <= 0)
							cells[0].height = 32767;
						else
							cells[0].height = getContentHeight();
						cells[0].padding.left = getPaddingLeft();
						cells[0].padding.right = getPaddingRight();
						cells[0].padding.top = getPaddingTop();
						cells[0].padding.bottom = getPaddingBottom();
						cells[0].border.left = getBorderLeft();
						cells[0].border.right = getBorderRight();
						cells[0].border.top = getBorderTop();
						cells[0].border.bottom = getBorderBottom();
						cells[0].borderColors = new CellSpec.BorderColors();
						Color2 topColor = element.getStyle().getColor("border-top-color", borderColor);
						if(topColor != null)
							cells[0].borderColors.top = topColor;
						Color2 leftColor = element.getStyle().getColor("border-left-color", borderColor);
						if(leftColor != null)
							cells[0].borderColors.left = leftColor;
						Color2 bottomColor = element.getStyle().getColor("border-bottom-color", borderColor);
						if(bottomColor != null)
							cells[0].borderColors.bottom = bottomColor;
						Color2 rightColor = element.getStyle().getColor("border-right-color", borderColor);
						if(rightColor != null)
							cells[0].borderColors.right = rightColor;
						// Right-to-left elements are forced to right alignment. Other elements use
						// their resolved position.
						cells[0].textAlign = element.isRtl() ? TextAlign.Right : element.resolvePosition(null);
						cells[0].verticalAlign = element.getStyle().getStringOr("vertical-align", "top");
						cells[0].background = element.getStyle().getColor("background-color", null);
						renderer.setCellBackground(cells[0].background);
						// keepTogether comes from page-break-inside: avoid and is passed for both
						// keep flags. createStyleDrawn later pairs this row with
						// setKeepTogether(false), endCell and newOffsetBox.
						renderer.startRow(cells, element.getStyle().getColor("background-color", null), keepTogether,
						                  keepTogether, false, null, 0f, 0f, getLang(), dir);
						renderer.drawFramed(FrameType.TD, false,
						                    element.getCellId(), null,
						                    0f, 0f, getLang(), dir);
						renderer.setFont(element.getFont());

						createStyleDrawn=true;
					}
				}
			}
		}
		// The default alignment is Left for left-to-right text and Right when the element or
		// document is right-to-left. The element's resolved position is requested with that
		// default.
		TextAlign position = element.resolvePosition((!element.isRtl() && !isEmpty()) ? TextAlign.Left : TextAlign.Right);
		renderer.drawStyle(position);
		String Valign = element.getStyle().getStringOr("vertical-align", null);
		renderer.setVerticalAlign(Valign);
		
		if (element.getTag() == ElementType.OL)
		{
			int type = 0;
			String itemType = element.getStyle().getStringOr("list-style-type", null);

			if(itemType == null)
				itemType = "default";

			if(itemType.equals("a") || itemType.equals("lower-alpha"))
				type = 1;
			else if(itemType.equals("A") || itemType.equals("upper-alpha"))
				type = 2;
			else if(itemType.equals("i") || itemType.equals("lower-roman"))
				type = 3;
			else if(itemType.equals("I") || itemType.equals("upper-roman"))
				type = 4;
			else if(itemType.equalsIgnoreCase("none"))
				type = 0;
			else
				type = -1;

			// The list is identified by this box's hashCode. Its items pass
			// getParent().hashCode(), which is the same id when this box is their layout parent.
			renderer.startList(true, type, hashCode(), null, 0f, 0f, getLang(), dir);
		}
		else if (element.getTag() == ElementType.UL)
		{
			// Bullet codes are 5 to 8 for disc, circle, square and dash, 0 for none and -1 for
			// anything else, all compared case-insensitively. A missing type gives -1 whether or
			// not there is a parent.
			int type = -1;


			String itemType = element.getStyle().getStringOr("list-style-type", null);

			if((null == itemType  ) && getParent()!=null)
				itemType= "default"; 
			if(itemType != null)
			{
				if(itemType.equalsIgnoreCase("disc"))
					type = 5;
				else if(itemType.equalsIgnoreCase("circle"))
					type = 6;
				else if(itemType.equalsIgnoreCase("square"))
					type = 7;
				else if(itemType.equalsIgnoreCase("dash"))
					type = 8;
				else if(itemType.equalsIgnoreCase("none"))
					type = 0;
				else
					type = -1;
			}

			renderer.startList(false, type, hashCode(), null, 0f, 0f, getLang(), dir);
		}
		int itemCnt = 0;
		if( this.getParent() != null && this.getParent().element.getTag() == ElementType.OL )
		{
			if(element.getTag() == ElementType.LI)
			{
				// This call makes sure itemIndex is filled in before the label is built from it.
				getExtraHeight();

				if(itemCnt++ == 0)
				{
					int lvl = -1;

					String itemTxt = element.getStyle().getStringOr("list-style-type", null);

					if(itemTxt == null)
						itemTxt = element.getParent().getStyle().getStringOr("list-style-type", "1");
					Element parent = element.getParent();
					// The level counts OL and UL ancestors along an unbroken chain of LI, OL and
					// UL. It starts at -1, so an item directly in a top-level list is level 0, and
					// an LI in an OL inside an LI in a UL is level 1.
					while(parent != null)
					{
						Tag parType = parent.getTag();

						if(parType != ElementType.LI && parType != ElementType.OL && parType != ElementType.UL)
							break;

						if(parType == ElementType.UL || parType == ElementType.OL)
							lvl++;

						parent = parent.getParent();
					}

					// For itemIndex 2 the labels are "3.", "c.", "C.", "iii." and "III.". Letters
					// are character offsets from 'a' (97) or 'A' (65), and "none" gives an empty
					// label.
					String itemName =  "" + (itemIndex + 1) + ".";

					if(itemTxt.equals("a") || itemTxt.equals("lower-alpha"))
						itemName = "" + (char)(97 + itemIndex) + ".";
					else if(itemTxt.equals("A") || itemTxt.equals("upper-alpha"))
						itemName = "" + (char)(65 + itemIndex) + ".";
					else if(itemTxt.equals("i") || itemTxt.equals("lower-roman"))
						itemName = (new RomanNumeral(itemIndex + 1)).toString().toLowerCase() + ".";
					else if(itemTxt.equals("I") || itemTxt.equals("upper-roman"))
						itemName = (new RomanNumeral(itemIndex + 1)).toString() + ".";
					else if(itemTxt.equalsIgnoreCase("none"))
						itemName = "";

					renderer.drawListItem(lvl, true, itemName, getParent().hashCode(), null, 0f, 0f, null, getLang(), dir, false);
					listItemPrinted = true;
				}
			}
		}
		else if((element.getTag() == ElementType.LI || element.getTag() == ElementType.DIV || element.getTag() == ElementType.SPAN ) )
		{
			// Items that are not under an OL box get an unnumbered marker. Their level also counts
			// TABLE and TD ancestors and stops at the first ancestor outside LI, OL, UL, TABLE and
			// TD.
			if(itemCnt++ == 0)
			{
				int lvl = -1;

				Element parent = element.getParent();

				while(parent != null)
				{
					Tag parType = parent.getTag();

					if(parType != ElementType.LI && parType != ElementType.OL && parType != ElementType.UL && parType != ElementType.TABLE && parType != ElementType.TD)
						break;

					if(parType == ElementType.UL || parType == ElementType.OL || parType == ElementType.TABLE || parType == ElementType.TD || parType == ElementType.SPAN)
						lvl++;

					parent = parent.getParent();
				}

				renderer.drawListItem(lvl, false, null, getParent().hashCode(), null, 0f, 0f, null, getLang(), dir, false);

				listItemPrinted = true;
			}
		}

		if(children != null )
		{
			// When the first child is an inline box that is replaced, is a LayoutBox2, or has any
			// border or padding, the marker paragraph is ended before it. listItemPrinted is
			// cleared so the closing code does not end the paragraph a second time.
			if (element.getTag() == ElementType.LI || element.getTag() == ElementType.DIV || element.getTag() == ElementType.SPAN )
			{
				Iterator<LayoutItem> it = children.iterator();
				if(it.hasNext())
				{
					LayoutItem chld = it.next();

					if(chld instanceof InlineBox)
					{
						LayoutBox layoutBox = (LayoutBox)chld;

						if( (chld instanceof ReplacedBox) ||
							(chld instanceof LayoutBox2) ||
							layoutBox.getBorderLeft() > 0 || layoutBox.getBorderTop() > 0 || layoutBox.getBorderRight() > 0 || layoutBox.getBorderBottom() > 0 ||
							layoutBox.getPaddingLeft() > 0 || layoutBox.getPaddingTop() > 0 || layoutBox.getPaddingRight() > 0 || layoutBox.getPaddingBottom() > 0)
						{
							renderer.endParagraph(position, false);
							listItemPrinted = false;
						}
					}
				}
			}
			// A destination name is preferred over an anchor name. The id is checked afterwards,
			// so when the renderer knows both, the id's target is the one set last.
			AttributeValue anchorName=element.getStyle().getAttribute("melvatro-destination-name");
			if(anchorName==null)
				anchorName=element.getStyle().getAttribute("melvatro-anchor-name");
			if ((anchorName!=null) && renderer.hasId(anchorName.toString()))
			{
				renderer.setLinkTarget(anchorName.toString());
				renderer.setAnchorName(anchorName.toString());
			}
			anchorName=element.getStyle().getAttribute("id");
			if ((anchorName!=null) && renderer.hasId(anchorName.toString()))
			{
				renderer.setLinkTarget(anchorName.toString());
				renderer.setAnchorName(anchorName.toString());
			}
			// The scan stops at the first child whose display type is not 0. beginItem runs once
			// for each child examined.
			Iterator<LayoutItem> i = children.iterator();
			boolean complex = false;
			while (i.hasNext()) {
				renderer.beginItem();
				LayoutItem box = i.next();
				if (box.element.getDisplayType() != 0) {
					complex = true;
					break;
				}
			}
			// Children are rendered here only when the box is complex or holds a nested page
			// break. Otherwise this method renders none of them.
			if(complex || hasNestedBlock())
			{	
				LayoutItem pb = null;

				i = children.iterator(); 
				for (int ii = 0; ii < children.size(); ii++)
				{				
					renderer.beginItem();
					LayoutItem crtBox = children.get(ii);
					LayoutItem child;
					
					LayoutItem nextSibling = findNextSibling(ii);
					// A line box followed by a nested box only turns the underline off. It is not
					// rendered in this branch, and pb keeps its previous value.
					if(crtBox instanceof LineBox && nextSibling instanceof LayoutBox2)
					{
						renderer.setUnderline(false);
					}
					else
					{
						if(pb != null)
						{
							// The underline is turned off when the previously rendered child was
							// renderable or text but not a line box, and the current child is a
							// non-text inline box that is not renderable.
							if((pb.isRenderable() || pb instanceof TextBox) && !(pb instanceof LineBox) && crtBox instanceof InlineBox && crtBox.element.getTag() != ElementType.TEXT && !crtBox.isRenderable())
								renderer.setUnderline(false);
						}
						child = crtBox;

						// A nested inline box that is not an LI and has no nested block is
						// rendered only right after a child with block display. pb is then reset,
						// so a second such box in a row is skipped.
						if(child instanceof ListItemRender && (child.element.getTag() != ElementType.LI && !((ListItemRender)child).hasNestedBlock() && child.element.getDisplayType() == 0))
						{
							if(pb != null && pb.element.getDisplayType() > 0)
							{
								pb = null;
								child.renderBlock();
							}
						}
						else
						{
							// A page break is rendered only when its render mode is enabled and
							// some content follows, either here or further on through the parent's
							// findNextRenderable. A break at the very end adds nothing.
							if(child instanceof PageBreakBox && renderer.isEnabled(getElement().getRenderMode()))
							{
								LayoutItem nb=nextSibling;
								if(nb==null)
								{
									LayoutBox par=getParent();
									if((par !=null) &&(par instanceof ListItemRender))
										nb=((ListItemRender)par).findNextRenderable(this);
								}
								if(nb!=null)
									child.renderBlock();
							}
							else
								if (child.element.getTag() == ElementType.BR)
								{
									renderer.clearStyle();
									child.renderBlock();
									renderer.resetStyle();
								}
								else
									child.renderBlock();
							pb = child;
						}
					}
				}
			}
		}
		if(element.getTag()!=ElementType.ROOT && !isMarker())
		{
			if(listItemPrinted)
			{
				// The code finds the element's last non-leaf child. When that child is a list or
				// table, endParagraph is told so through its second argument.
				Tag lastChild = null;
				int chldCnt = element.getChildCount()-1;

				while(chldCnt >= 0)
				{
					renderer.beginItem();
					Element child = element.getChild(chldCnt);

					if(child instanceof LeafElement)
					{
						chldCnt--;
						continue;
					}

					lastChild = child.getTag();

					if(lastChild == ElementType.OL || lastChild== ElementType.UL || lastChild == ElementType.TABLE || lastChild == ElementType.TD)
						lastChild = ElementType.TABLE;
					else
						lastChild = null;

					break;
				}
				renderer.endParagraph(position, lastChild == ElementType.TABLE);				
			}
			if(createStyleDrawn)
			{
				renderer.setKeepTogether(false);
				renderer.endCell();
				renderer.newOffsetBox();
			}
			if (createCellDrawn)
			{
				// closeNode is used unless the box is not renderable, its layout parent is a
				// CellBox, the element is the last child and the box is anchored. In that case
				// fillRectD is called instead, and renderable boxes always get fillRectD.
				if(!isRenderable() && (!(this.getParent() instanceof CellBox) || !element.getParent().isLastChild(element) || !isAnchored()))
					renderer.closeNode();
				else
					renderer.fillRectD();
			}
			if(isAnchored())
				renderer.setKeepTogether(false);
		}
		if(!isMarker())
		{
			// The same three page-break values as before add a break after the content. Markers
			// skip this step.
			AttributeValue pageBreakAfter = element.getStyle().getAttribute("page-break-after");
			if (pageBreakAfter == CssDisplay.ALWAYS   ||
				pageBreakAfter == CssDisplay.PAGE     ||
				pageBreakAfter == CssDisplay.LEFT      )
				renderer.startDocument();
		}
		return LineBreakResult.OK;
	}

	/**
	 * The search goes depth-first through nested boxes of this class and returns true as soon as
	 * any level holds a PageBreakBox.
	 */
	private boolean hasNestedBlock()
	{
		if(children == null)
			return false;

		for(LayoutItem chld : children)
		{
			if(chld instanceof PageBreakBox)
				return true;

			if(chld instanceof ListItemRender)
			{
				boolean nested = ((ListItemRender)chld).hasNestedBlock();

				if(nested == true)
					return true;
			}
		}

		return false;
	}

	/**
	 * The scan starts after startIdx and skips blank text and page breaks. It returns the first
	 * other child, or a nested box of this class only when that box holds such content; the index
	 * -1 makes the nested search start at 0.
	 */
	private LayoutItem findNextSibling(int startIdx)
	{
		if(children == null)
			return null;

		startIdx++;

		while(startIdx < children.size())
		{
			LayoutItem child = children.get(startIdx);

			// blank text and page-break boxes are skipped
			if(!(child instanceof TextBox && ((TextBox)child).isBlank()) && !(child instanceof PageBreakBox))
			{
				if(!(child instanceof ListItemRender))
				{
					return child;
				}
				else
				{
					LayoutItem sb = ((ListItemRender)child).findNextSibling(-1);

					if(sb != null)
					{
						return child;
					}
				}
			}

			startIdx += 1;
		}

		return null;
	}

	/**
	 * The scan locates li by identity and looks after it for non-blank text or a replaced box.
	 * Unlike findNextSibling, it returns the content found inside nested boxes. When nothing
	 * follows, the search climbs to the parent, and it returns null when li is not a child.
	 */
	private LayoutItem findNextRenderable(ListItemRender li)
	{
		int startIdx = 0;
		while(startIdx < children.size() && (children.get(startIdx) != li))
			startIdx++;
		if(startIdx < children.size())
		{

			startIdx++;

			while(startIdx < children.size())
			{
				LayoutItem child = children.get(startIdx);

				if((child instanceof TextBox && !((TextBox)child).isBlank()) ||
						child instanceof ReplacedBox)
				{
					return child;
				}

				if(child instanceof ListItemRender)
				{
					LayoutItem sb = ((ListItemRender)child).findNextSibling(-1);

					if(sb != null)
					{
						return sb;
					}
				}

				startIdx ++;
			}

			LayoutBox par=getParent() ;  
			if( par!=null && (par instanceof ListItemRender))
				return ((ListItemRender)par).findNextRenderable(this);
		}
		return null;

	}

	/**
	 * The result is the document's right-to-left flag, and callers in this class use it as a
	 * direction test.
	 */
	@Override
	public boolean isEmpty()
	{
		return element.getDocument().isRtl();
	}
}
