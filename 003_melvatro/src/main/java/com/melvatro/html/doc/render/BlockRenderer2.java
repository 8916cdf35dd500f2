/*
 * Renders one element's box into a RenderOutput. It handles lists, single-cell tables and bordered
 * blocks, and each child renderer is rendered in turn. render first opens whatever structure the
 * element's display and box metrics call for: a TD, a one-cell table followed by a TD, a bordered
 * block, or only a break-before setting. It then starts a list or emits a list-item marker,
 * renders the children, and closes what it opened in the reverse order using the styledCell,
 * styledBlock and listItemOpen flags. Ordered markers come from getItemIndex, which caches the
 * position in itemIndex and recurses through earlier siblings. Only elements whose display is
 * neither INLINE nor BLOCK open or close structure, so both ends test that same condition.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.BlankElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.DisplayType;
import com.melvatro.html.parser.ParserHandler;
import com.melvatro.rtf.RtfTableCell;
import java.io.IOException;
import java.util.Iterator;

/**
 * A BoxRender whose render method chooses between table, border, list and plain output from the
 * element's display type and its parent's, and which also numbers items for its parent's list.
 */
public class BlockRenderer2 extends BoxRender {

  /** -1 until getItemIndex() has worked out the list position. */
  private int itemIndex = -1;

  public BlockRenderer2(Element main) {
    super(main);
  }

  @Override
  public boolean isRtl() {
    return element.getContext().isRtl();
  }

  @Override
  public RenderResult render(RenderOutput render) throws IOException {
      // A checkpoint is taken on entry, and again on each pass of the child loops below.
      render.checkpoint();
      // A hidden element returns DONE at once, so neither its own structure nor any of its
      // children reach the output.
      if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
          return RenderResult.DONE;
      } else {
          // ht holds availableWidth and is the argument to every margin, padding and size lookup
          // below, so all of them are measured against the same width.
          float ht = availableWidth;
          // A null direction is passed to every drawing call when neither the context nor the
          // element is right-to-left.
          String direction = isRtl() || element.isRightToLeft() ? "rtl" : null;

          // Only BLOCK display sets flow and box sizes here; the other displays get their geometry
          // from the structural calls further down.
          if (element.getDisplay() == ParserHandler.BLOCK) {
              boolean flow = isRtl() || element.isRightToLeft();
              render.setFlow(flow, true);
              render.setBoxSizes(computeMinWidth(ht), computeMinHeight(ht), computeMaxWidth(ht), computeMaxWidthChain(ht));
          }

          render.setLayer(element.getLayer());

          boolean styledBlock = false;
          boolean styledCell = false;
          // INLINE and BLOCK skip this section, and the closing section near the end tests the
          // same condition, so whatever is opened here is closed there.
          if (element.getDisplay() != ParserHandler.INLINE && element.getDisplay() != ParserHandler.BLOCK) {
              if (this.isCellLike()) {
                  // Cell-like boxes become a TD structure tag; the matching closeRun happens at
                  // the end of render whenever isCellLike() is true.
                  render.beginTag(RenderCanvas.StructureTag.TD, false, element.getStyle().getCssString(), "", 0.0f, 0.0f, getOuterWidth(), direction);
                  render.setLayer(element.getLayer());
              } else {
                  boolean borderFlag = false;
                  if (element.getDisplay() != ParserHandler.LIST_ITEM && element.getDisplay() != ParserHandler.UNORDERED_LIST && element.getDisplay() != ParserHandler.TABLE_ROW && element.getDisplay() != ParserHandler.TABLE_SECTION) {
                      // Boxing is skipped when the element or its parent has one of these list
                      // displays, and also when the parent is cell-like and this element is its
                      // trailing child.
                      if (element.getDisplay() != ParserHandler.ORDERED_LIST && element.getDisplay() != ParserHandler.DEFINITION_LIST && element.getDisplay() != ParserHandler.DEFINITION_TERM && getParent().element.getDisplay() != ParserHandler.LIST_ITEM && getParent().element.getDisplay() != ParserHandler.UNORDERED_LIST && (!getParent().isCellLike() || !element.getParent().isTrailingChild(element))) {
                          String blockAlign = null;
                          // A single positive margin or padding on any side is enough to take the
                          // table path; when all eight values are zero, only borders are drawn.
                          if (getMarginLeft(ht) > 0 || getMarginTop(ht) > 0 || getMarginRight(ht) > 0 || getMarginBottom(ht) > 0 || getPaddingLeft(ht) > 0 || getPaddingTop(ht) > 0 || getPaddingRight(ht) > 0 || getPaddingBottom(ht) > 0) {
                              // boxes with margins or paddings are emitted as a single-cell table
                              int indent = 0;
                              // When the parent's display is ORDERED_LIST, the left offset passed
                              // to drawBox is widened by an indent summed over every renderer
                              // ancestor.
                              if (getParent().getElement().getDisplay() == ParserHandler.ORDERED_LIST) {
                                  BaseRenderer ancestor = getParent();
                                  boolean rtl = element.isRightToLeft();
                                  // The walk stops at the first ancestor that is not a
                                  // BaseRenderer, including null. For example, in left-to-right
                                  // text, two ancestors that each have paddingLeft 10 and minWidth
                                  // 5 give an indent of 30.
                                  while (ancestor instanceof BaseRenderer) {
                                      if (rtl) {
                                          indent += ancestor.getPaddingRight(ht) + ancestor.computeMaxWidth(ht);
                                      } else {
                                          indent += ancestor.getPaddingLeft(ht) + ancestor.computeMinWidth(ht);
                                      }

                                      ancestor = ancestor.getParent();
                                  }
                              }

                              // The box is drawn before the table so that the cell below sits
                              // inside it; computeMinWidth plus indent and computeMaxWidth supply
                              // the two horizontal insets.
                              render.drawBox(element.getStyle().getColor("background-color", null), true, getWidth(), 0.0f, computeMinWidth(ht) + indent, getBoxHeight(), computeMaxWidth(ht), computeMaxWidthChain(ht), null, getOuterWidth(), direction);
                              boolean thisColor = element.getStyle().getInt("height", -1) > 0;
                              // Fallback colour used when the style gives no bordercolor; each of
                              // the four side colours below falls back to the result of this
                              // lookup.
                              RgbColor defaultBorder = new RgbColor(15526360);
                              RgbColor cellArr = element.getStyle().getColor("bordercolor", defaultBorder);
                              RtfTableCell[] pageBreakInside = new RtfTableCell[1];
                              // With page-break-inside set to avoid, this is true; the same flag
                              // is passed to drawTable twice.
                              boolean width = "avoid".equalsIgnoreCase(element.getStyle().getString("page-break-inside", "auto"));
                              // The cell width is the box width minus both horizontal insets. For
                              // example, a width of 500 with computeMaxWidth 30 and
                              // computeMinWidth 20 gives 450; the cast truncates any fraction.
                              int borderColor = (int) (getWidth() - computeMaxWidth((float) availableWidth) - computeMinWidth(availableWidth));
                              pageBreakInside[0] = new RtfTableCell();
                              pageBreakInside[0].content = blockAlign;
                              pageBreakInside[0].width = borderColor;
                              // Without a positive height style the cell height is set to 32767;
                              // otherwise it takes the outer height.
                              if (!thisColor && element.getStyle().getInt("height", -1) <= 0) {
                                  pageBreakInside[0].height = 32767;
                              } else {
                                  pageBreakInside[0].height = getOuterHeight();
                              }

                              // The cell copies the box's own padding and margins, so the table
                              // reproduces the CSS spacing that led to this path.
                              pageBreakInside[0].padding.left = getPaddingLeft(ht);
                              pageBreakInside[0].padding.right = getPaddingRight(ht);
                              pageBreakInside[0].padding.top = getPaddingTop(ht);
                              pageBreakInside[0].padding.bottom = getPaddingBottom(ht);
                              pageBreakInside[0].margin.left = getMarginLeft(ht);
                              pageBreakInside[0].margin.right = getMarginRight(ht);
                              pageBreakInside[0].margin.top = getMarginTop(ht);
                              pageBreakInside[0].margin.bottom = getMarginBottom(ht);
                              pageBreakInside[0].borders = new RtfTableCell.Borders();
                              // Each side colour is looked up with bordercolor, or the fixed
                              // fallback, as its default; a null result leaves that side of the
                              // new Borders object unchanged.
                              RgbColor leftColor = element.getStyle().getColor("border-top-color", cellArr);
                              if (leftColor != null) {
                                  pageBreakInside[0].borders.topColor = leftColor;
                              }

                              leftColor = element.getStyle().getColor("border-left-color", cellArr);
                              if (leftColor != null) {
                                  pageBreakInside[0].borders.leftColor = leftColor;
                              }

                              leftColor = element.getStyle().getColor("border-bottom-color", cellArr);
                              if (leftColor != null) {
                                  pageBreakInside[0].borders.bottomColor = leftColor;
                              }

                              leftColor = element.getStyle().getColor("border-right-color", cellArr);
                              if (leftColor != null) {
                                  pageBreakInside[0].borders.rightColor = leftColor;
                              }

                              // Right-to-left elements are forced to right alignment; any other
                              // element takes getAttribute(null) as the value.
                              pageBreakInside[0].horizontalAlign = element.isRightToLeft() ? "right" : element.getAttribute(null);
                              pageBreakInside[0].verticalAlign = element.getStyle().getString("vertical-align", "top");
                              pageBreakInside[0].backgroundColor = element.getStyle().getColor("background-color", null);
                              // The background colour is set on the output before drawTable so
                              // that the cell content drawn next inherits it.
                              render.setBackgroundColor(pageBreakInside[0].backgroundColor);
                              render.drawTable(pageBreakInside, element.getStyle().getColor("background-color", null), width, width, false, null, 0.0f, 0.0f, getOuterWidth(), direction);
                              // The TD opened after the table is the place where children render;
                              // styledCell records that it must be closed later with the closeRun,
                              // openRun and flushRun sequence.
                              render.beginTag(RenderCanvas.StructureTag.TD, false, element.getStyle().getCssString(), null, 0.0f, 0.0f, getOuterWidth(), direction);
                              render.setLayer(element.getLayer());
                              styledCell = true;
                          } else {
                              // Integer halves of the min-height and chain values are passed as
                              // top and bottom; for example, 15 becomes 7.
                              int halfTop = computeMinHeight(ht) / 2;
                              int halfBottom = computeMaxWidthChain(ht) / 2;
                              render.setHorizontalAlign(blockAlign);
                              render.drawBorders(borderFlag, computeMinWidth(ht), halfTop, computeMaxWidth(ht), halfBottom, element.getStyle().getCssString(), element.getStyle().getColor("background-color", null), null, 0.0f, 0.0f, getOuterWidth(), direction);
                              // styledBlock makes the closing section call endSpan or endBox to
                              // match this drawBorders.
                              styledBlock = true;
                          }
                      }
                  } else {
                      // Reached for the LIST_ITEM, UNORDERED_LIST, TABLE_ROW and TABLE_SECTION
                      // displays; this branch only decides whether a break comes before the
                      // element.
                      boolean followsListItem = false;
                      if (element.getParent().getDisplay() == ParserHandler.ORDERED_LIST || element.getParent().getDisplay() == ParserHandler.UNORDERED_LIST || element.getParent().getDisplay() == ParserHandler.LIST_ITEM || element.getParent().getDisplay() == ParserHandler.DEFINITION_LIST || element.getParent().getDisplay() == ParserHandler.DEFINITION_TERM) {
                          // look for a preceding list-like sibling, skipping blank elements
                          int index = element.getParent().indexOf(element) - 1;
                          // Only the nearest previous sibling that is not blank is examined; the
                          // loop breaks after it either way, and sets followsListItem only when
                          // that sibling has a list-like display.
                          while (index >= 0) {
                              Element sibling = element.getParent().getChild(index);
                              if (sibling instanceof BlankElement) {
                                  index--;
                                  continue;
                              }

                              if (sibling.getDisplay() != ParserHandler.LIST_ITEM && sibling.getDisplay() != ParserHandler.UNORDERED_LIST && sibling.getDisplay() != ParserHandler.TABLE_ROW && sibling.getDisplay() != ParserHandler.TABLE_SECTION) {
                                  break;
                              }

                              followsListItem = true;
                              break;
                          }
                      }

                      // No break setting is made after a list-like sibling or inside a LIST_ITEM
                      // or UNORDERED_LIST parent. Otherwise breakBefore is true for ORDERED_LIST,
                      // TABLE_ROW and TABLE_SECTION parents, and false for any other parent.
                      if (!followsListItem && element.getParent().getDisplay() != ParserHandler.LIST_ITEM && element.getParent().getDisplay() != ParserHandler.UNORDERED_LIST) {
                          boolean breakBefore = false;
                          if (element.getParent().getDisplay() == ParserHandler.ORDERED_LIST || element.getParent().getDisplay() == ParserHandler.LIST_ITEM || element.getParent().getDisplay() == ParserHandler.UNORDERED_LIST || element.getParent().getDisplay() == ParserHandler.TABLE_ROW || element.getParent().getDisplay() == ParserHandler.TABLE_SECTION) {
                              breakBefore = true;
                          }

                          if (!followsListItem) {
                              render.setBreakBefore(breakBefore);
                          }
                      }
                  }
              }
          }

          // The alignment attribute is read with left or right as its argument, chosen by
          // direction; the result is reused by every later finishBlock call.
          String align = element.getAttribute(!element.isRightToLeft() && !isRtl() ? "left" : "right");
          render.setHorizontalAlign(align);
          render.setVerticalAlign(element.getStyle().getString("vertical-align", null));
          // A LIST_ITEM element starts a list through startList(true, ...), and an UNORDERED_LIST
          // element starts one through startList(false, ...).
          if (element.getDisplay() == ParserHandler.LIST_ITEM) {
              String listStyle = element.getStyle().getString("list-style-type", null);
              if (listStyle == null) {
                  listStyle = "default";
              }

              // The style maps to a type code: lower-alpha or "a" gives 1, upper-alpha gives 2,
              // lower-roman gives 3, upper-roman gives 4, and none gives 0. Any other value,
              // including the default, stays -1.
              int listType = -1;
              if (listStyle.equals("a") || listStyle.equals("lower-alpha")) {
                  listType = 1;
              } else if (listStyle.equals("A") || listStyle.equals("upper-alpha")) {
                  listType = 2;
              } else if (listStyle.equals("i") || listStyle.equals("lower-roman")) {
                  listType = 3;
              } else if (listStyle.equals("I") || listStyle.equals("upper-roman")) {
                  listType = 4;
              } else if (listStyle.equalsIgnoreCase("none")) {
                  listType = 0;
              }

              // This renderer's hashCode identifies the list; child items pass their parent's
              // hashCode to drawListItem, which ties them to this list.
              render.startList(true, listType, this.hashCode(), null, 0.0f, 0.0f, getOuterWidth(), direction);
          } else if (element.getDisplay() == ParserHandler.UNORDERED_LIST) {
              String bulletStyle = element.getStyle().getString("list-style-type", null);
              // A missing style with no parent renderer stays null and falls through to type -1,
              // the same result as the default.
              if (bulletStyle == null && getParent() != null) {
                  bulletStyle = "default";
              }

              // Bullet codes: disc gives 5, circle 6, square 7 and dash 8, none gives 0, and any
              // other value gives -1. Case is ignored here but not in the numbered mapping above.
              int bulletType = -1;
              if (bulletStyle != null) {
                  if (bulletStyle.equalsIgnoreCase("disc")) {
                      bulletType = 5;
                  } else if (bulletStyle.equalsIgnoreCase("circle")) {
                      bulletType = 6;
                  } else if (bulletStyle.equalsIgnoreCase("square")) {
                      bulletType = 7;
                  } else if (bulletStyle.equalsIgnoreCase("dash")) {
                      bulletType = 8;
                  } else if (bulletStyle.equalsIgnoreCase("none")) {
                      bulletType = 0;
                  }
              }

              render.startList(false, bulletType, this.hashCode(), null, 0.0f, 0.0f, getOuterWidth(), direction);
          }

          boolean firstItem = true;
          boolean listItemOpen = false;
          // Under a LIST_ITEM parent, only an ORDERED_LIST element draws a numbered marker; with
          // any other parent, ORDERED_LIST, DEFINITION_LIST and DEFINITION_TERM draw an unlabelled
          // item instead.
          if (getParent() != null && getParent().element.getDisplay() == ParserHandler.LIST_ITEM) {
              if (element.getDisplay() == ParserHandler.ORDERED_LIST && firstItem) {
                  String numberStyle = element.getStyle().getString("list-style-type", null);
                  if (numberStyle == null) {
                      // When the element has no list-style-type of its own, the parent's style is
                      // used, and "1" is the default for plain numbers.
                      numberStyle = element.getParent().getStyle().getString("list-style-type", "1");
                  }

                  int code = -1;

                  // nesting level of the surrounding lists
                  for (Element ancestor = element.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                      // The climb stops at the first ancestor that has none of the three list
                      // displays. For example, a parent LIST_ITEM under an ORDERED_LIST under
                      // another LIST_ITEM, above an ordinary block, gives -1 + 1 + 1 = 1.
                      DisplayType display = ancestor.getDisplay();
                      if (display != ParserHandler.ORDERED_LIST && display != ParserHandler.LIST_ITEM && display != ParserHandler.UNORDERED_LIST) {
                          break;
                      }

                      if (display == ParserHandler.UNORDERED_LIST || display == ParserHandler.LIST_ITEM) {
                          ++code;
                      }
                  }

                  // Computes and caches itemIndex before it is read; the default marker is
                  // one-based, so an itemIndex of 2 gives "3.".
                  getItemIndex();
                  String marker = "" + (this.itemIndex + 1) + ".";
                  if (!numberStyle.equals("a") && !numberStyle.equals("lower-alpha")) {
                      if (!numberStyle.equals("A") && !numberStyle.equals("upper-alpha")) {
                          if (numberStyle.equals("i") || numberStyle.equals("lower-roman")) {
                              // Roman markers take the RomanNumeral text of the one-based
                              // position, which is lower-cased for lower-roman, and append a dot.
                              ListItemRender.RomanNumeral lowerRoman = new ListItemRender.RomanNumeral(this.itemIndex + 1);
                              marker = lowerRoman.toString().toLowerCase() + ".";
                          } else if (numberStyle.equals("I") || numberStyle.equals("upper-roman")) {
                              ListItemRender.RomanNumeral upperRoman = new ListItemRender.RomanNumeral(this.itemIndex + 1);
                              marker = upperRoman.toString() + ".";
                          } else if (numberStyle.equalsIgnoreCase("none")) {
                              marker = "";
                          }
                      } else {
                          // Letters are worked out from the character code, so an itemIndex of 2
                          // gives "C." here and "c." in the lowercase branch; an index of 26 or
                          // more goes past the alphabet.
                          marker = "" + (char) (65 + this.itemIndex) + ".";
                      }
                  } else {
                      marker = "" + (char) (97 + this.itemIndex) + ".";
                  }

                  // listItemOpen makes the closing section call finishBlock for the item opened
                  // here.
                  render.drawListItem(code, true, marker, getParent().hashCode(), null, 0.0f, 0.0f, getOuterWidth(), direction);
                  listItemOpen = true;
              }
          } else if (element.getDisplay() == ParserHandler.ORDERED_LIST || element.getDisplay() == ParserHandler.DEFINITION_LIST || element.getDisplay() == ParserHandler.DEFINITION_TERM) {
              if (firstItem) {
                  int level = -1;

                  // The nesting level here also counts TABLE_ROW and TABLE_SECTION ancestors, and
                  // lets them continue the climb; the DEFINITION_TERM test in the increment can
                  // never match, because the loop has already broken for that display.
                  for (Element ancestor = element.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                      DisplayType display = ancestor.getDisplay();
                      if (display != ParserHandler.ORDERED_LIST && display != ParserHandler.LIST_ITEM && display != ParserHandler.UNORDERED_LIST && display != ParserHandler.TABLE_ROW && display != ParserHandler.TABLE_SECTION) {
                          break;
                      }

                      if (display == ParserHandler.UNORDERED_LIST || display == ParserHandler.LIST_ITEM || display == ParserHandler.TABLE_SECTION || display == ParserHandler.TABLE_ROW || display == ParserHandler.DEFINITION_TERM) {
                          ++level;
                      }
                  }

                  String label = null;
                  render.drawListItem(level, false, label, getParent().hashCode(), null, 0.0f, 0.0f, getOuterWidth(), direction);
                  listItemOpen = true;
              }
          }

          if (children != null) {
              // If the first child is a TableBox or has any margin or padding, the item's block is
              // finished before the children render, so that boxed child does not land inside the
              // marker line; clearing listItemOpen stops a second finishBlock.
              if (element.getDisplay() == ParserHandler.ORDERED_LIST || element.getDisplay() == ParserHandler.DEFINITION_LIST || element.getDisplay() == ParserHandler.DEFINITION_TERM) {
                  Iterator firstIterator = children.iterator();
                  if (firstIterator.hasNext()) {
                      ElementRender first = (ElementRender) firstIterator.next();
                      if (first instanceof BaseRenderer) {
                          BaseRenderer firstBox = (BaseRenderer) first;
                          boolean boxed = (first instanceof TableBox) || firstBox.getMarginLeft(ht) > 0 || firstBox.getMarginTop(ht) > 0 || firstBox.getMarginRight(ht) > 0 || firstBox.getMarginBottom(ht) > 0 || firstBox.getPaddingLeft(ht) > 0 || firstBox.getPaddingTop(ht) > 0 || firstBox.getPaddingRight(ht) > 0 || firstBox.getPaddingBottom(ht) > 0;
                          if (boxed) {
                              render.finishBlock(align, false);
                              listItemOpen = false;
                          }
                      }
                  }
              }

              // Children render only when at least one of them has text that is not blank after
              // trimming; the scan stops at the first one found.
              Iterator textIterator = children.iterator();
              boolean hasText = false;

              while (textIterator.hasNext()) {
                  render.checkpoint();
                  ElementRender child = (ElementRender) textIterator.next();
                  if (child.element.getText().trim().length() != 0) {
                      hasText = true;
                      break;
                  }
              }

              if (hasText) {
                  ElementRender previous = null;

                  for (int index = 0; index < this.children.size(); ++index) {
                      render.checkpoint();
                      ElementRender rend = this.children.get(index);
                      // Whitespace text nodes are never rendered themselves, but they become
                      // previous, and that affects the break and empty-box checks for the next
                      // child.
                      if (rend instanceof TextNode && ((TextNode) rend).isWhitespace()) {
                          previous = rend;
                      } else {
                          // findNextInFlow skips whitespace text, so the
                          // BlockRender-followed-by-BoxRender test looks past blank text between
                          // the two.
                          ElementRender next = this.findNextInFlow(index);
                          if (rend instanceof BlockRender && next instanceof BoxRender) {
                              render.setBreakBefore(false);
                          } else {
                              // After a block-level or text sibling that is not a BlockRender, a
                              // following BaseRenderer with a visible display gets no break before
                              // it.
                              if (previous != null && (previous.isBlockLevel() || previous instanceof TextNode) && !(previous instanceof BlockRender) && rend instanceof BaseRenderer && rend.element.getDisplay() != ParserHandler.NONE) {
                                  render.setBreakBefore(false);
                              }

                              if (rend instanceof BoxRender && rend.element.getDisplay() != ParserHandler.ORDERED_LIST && rend.element.getText().trim().length() == 0) {
                                  // empty boxes are only rendered right after text
                                  if (previous != null && previous.element.getText().trim().length() > 0) {
                                      // previous is reset after an empty box is rendered, so a
                                      // second empty box in a row is not rendered because previous
                                      // is now null.
                                      previous = null;
                                      rend.render(render);
                                  }
                              } else {
                                  rend.render(render);
                                  previous = rend;
                              }
                          }
                      }
                  }
              }
          }

          if (element.getDisplay() != ParserHandler.INLINE && element.getDisplay() != ParserHandler.BLOCK) {
              if (listItemOpen) {
                  boolean endsWithList = false;

                  // Walks back to the last non-blank child; if that child has a list-like display,
                  // finishBlock is told the item ends with a list.
                  for (int index = element.childCount() - 1; index >= 0; --index) {
                      render.checkpoint();
                      Element child = element.getChild(index);
                      if (!(child instanceof BlankElement)) {
                          if (child.getDisplay() == ParserHandler.LIST_ITEM || child.getDisplay() == ParserHandler.UNORDERED_LIST || child.getDisplay() == ParserHandler.TABLE_ROW || child.getDisplay() == ParserHandler.TABLE_SECTION) {
                              endsWithList = true;
                          }
                          break;
                      }
                  }

                  render.finishBlock(align, endsWithList);
              }

              // Closes the TD opened after the single-cell table by ending the current run, then
              // opening and flushing a new one.
              if (styledCell) {
                  render.closeRun(false);
                  render.openRun();
                  render.flushRun();
              }

              if (styledBlock) {
                  // A cell-like box that is its parent element's last child inside a
                  // ContainerRender closes with endSpan; every other bordered block closes with
                  // endBox.
                  if (getParent() instanceof ContainerRender && element.getParent().isLastChild(element) && this.isCellLike()) {
                      render.endSpan();
                  } else {
                      render.endBox();
                  }
              }

              // This balances the TD tag opened for cell-like boxes at the start; it runs even
              // when the single-cell table path also opened a TD.
              if (this.isCellLike()) {
                  render.closeRun(false);
              }
          }

          return RenderResult.DONE;
      }
  }

  /**
   * Returns the first child after position that is not a whitespace TextNode, or null when only
   * whitespace or nothing follows.
   */
  private ElementRender findNextInFlow(int position) {
    for (int i = position + 1; i < this.children.size(); ++i) {
      ElementRender el = this.children.get(i);
      if (!(el instanceof TextNode) || !((TextNode) el).isWhitespace()) {
        return el;
      }
    }

    return null;
  }

  /**
   * Zero-based position of a list item: its "value" minus one, else the list's "start" minus one
   * for the first item, else one more than the item before it. Worked out once, then reused.
   */
  private int getItemIndex() {
    // A stored value of zero or more is returned as is; a negative value, including the -1
    // produced by a value attribute of 0, is worked out again on each call.
    if (itemIndex < 0) {
      int value = element.getStyle().getInt("value", -1);
      if (value >= 0) {
        // The short casts keep only the low 16 bits, so a value or start outside the short range
        // wraps around.
        itemIndex = (short) (value - 1);
      } else {
        // The parent must be a BoxRender, otherwise the cast throws. Only siblings whose display
        // is ORDERED_LIST count as items.
        BoxRender list = (BoxRender) getParent();
        ElementRender first = null;
        ElementRender previous = null;
        // first is the first counted sibling and previous is the last counted one before this
        // renderer. For example, with siblings A, text, B, this, first is A and previous is B.
        for (int i = 0; i < list.children.size(); ++i) {
          ElementRender sibling = list.children.get(i);
          if (sibling.element.getDisplay() == ParserHandler.ORDERED_LIST) {
            if (first == null) {
              first = sibling;
            }
            if (sibling == this) {
              break;
            }
            previous = sibling;
          }
        }
        int start = list.element.getStyle().getInt("start", -1);
        // A start of 5 on the list makes the first item index 4, which is shown as "5.". Any later
        // item then counts on from the previous item by recursion.
        if (first == this && start > 0) {
          itemIndex = (short) (start - 1);
        } else if (previous instanceof BlockRenderer2) {
          itemIndex = (short) (((BlockRenderer2) previous).getItemIndex() + 1);
        } else {
          // With no earlier counted sibling the index is 0; an earlier sibling that is not a
          // BlockRenderer2 makes it 1.
          itemIndex = previous == null ? 0 : 1;
        }
      }
    }
    return itemIndex;
  }

}
