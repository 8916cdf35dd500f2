/*
 * Table cell element that clamps its column and row spans to 1..8190 and reads header-related
 * attributes from its style. Its padding uses the enclosing table's cellpadding as the fallback
 * for each side that has no padding style of its own.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;

public final class TableCell extends TableChild {
  private int colspan;
  private int rowspan;
  
  public TableCell(ContainerElement parent, CssStyle style, HtmlElement type,
                                        CssKeyword display, DocumentContext context, boolean dynamic) {
    super(parent, style, type, display, context, dynamic);
  }

  public int getColspan() {
    // Any value below 1 means not yet read; the style value is clamped, so 0 becomes 1 and 10000
    // becomes 8190, and the result is then kept.
    if (colspan < 1) {
      colspan = Math.max(1, Math.min(getStyle().getIntValue("colspan"), MAX_COLSPAN));
    }
    return colspan;
  }

  public int getRowspan() {
    if (rowspan < 1) {
      rowspan = Math.max(1, Math.min(getStyle().getIntValue("rowspan"), MAX_ROWSPAN));
    }
    return rowspan;
  }

  /**
   * Stored without clamping; a value below 1 makes the next getRowspan read the style again.
   */
  public void setRowspan(int value) {
    rowspan = value;
  }

  /** Counts the siblings following this cell in its row; -1 if the parent is not a table row. */
  int countSiblings() {
    int siblings = 0;
    if (getParent() != null && getParent().getType() == ElementKind.TR) {
      // Walks backward through previous siblings; the condition holds for any type, since no
      // element is both TD and TH, so a cell with two siblings before it returns 2.
      for (Element el = getPreviousSibling(); el != null; el = el.getPreviousSibling()) {
        if (el.getType() != ElementKind.TD || el.getType() != ElementKind.TH) {
          siblings++;
        }
      }
    } else {
      siblings = -1;
    }
    return siblings;
  }

  /** Looks for the enclosing table among the nearest few ancestors. */
  private TableElement findTableElement() {
    // Starts with the cell itself and gives up after checking it and five ancestors, so a table
    // six or more levels up is not found.
    ContainerElement ancestor = this;
    int depth = 0;
    while (ancestor != null) {
      if (ancestor instanceof TableElement) {
        return (TableElement)ancestor;
      }
      if (depth++ > 4) {
        return null;
      }
      ancestor = ancestor.getParent();
    }
    return null;
  }

  @Override
  public Edges getPadding() {
    if (cachedPadding == null) {
      // Without a table the fallback stays ZERO; TD and TH in a table default to 1, and the
      // table's cellpadding value is resolved with that default.
      Length table_padding = Length.ZERO;
      TableElement table = findTableElement();
      // Only data and header cells start from the default padding of 1; any other type starts from
      // ZERO.
      if (table != null && (getType() == ElementKind.TD || getType() == ElementKind.TH)) {
        table_padding = Length.FIXED_ONE;
      }
      if (table != null){
          table_padding = toLength(table.getStyle().resolveValue("cellpadding", table_padding), isPercentWidth());
      }
      // Each side uses its own padding style if present and the table value otherwise; e.g.
      // cellpadding 4 with padding-left 2 gives 2 on the left and 4 on the other three sides.
      Object styleLeft = getStyle().getStyle("padding-left");
      Length padding_left  = styleLeft  == null ? table_padding : toLength(styleLeft , isPercentWidth());
      Object styleRight = getStyle().getStyle("padding-right");
      Length padding_right = styleRight == null ? table_padding : toLength(styleRight, isPercentWidth());
      Object styleTop = getStyle().getStyle("padding-top");
      Length padding_top   = styleTop   == null ? table_padding : toLength(styleTop  , isPercentWidth());
      Object styleBottom = getStyle().getStyle("padding-bottom");
      Length padding_bottom = styleBottom == null ? table_padding : toLength(styleBottom, isPercentWidth());
        cachedPadding = getFactory().createInsets(padding_left, padding_top, padding_right, padding_bottom);
    }
    return cachedPadding;
  }

  void setScope(String value){}

  TableCell getNextCell() {return null;}

  String getScope() {return null;}

  /** Returns the value of the cell's headers attribute. */
  String getHeaders() {return getStyle().getAttribute("headers");}

  String getAxis() {return getStyle().getAttribute("axis");}

  /**
   * Falls back to null when the style has no abbr value.
   */
  String getAbbr() {return getStyle().getStringOr("abbr", null);}

  /**
   * Unlike setRowspan, this setter and setRowspanClamped clamp into 1..MAX.
   */
  void setColspan(int value) {colspan = Math.max(1, Math.min(value, MAX_COLSPAN));}

  void setRowspanClamped(int value){ rowspan = Math.max(1, Math.min(value, MAX_ROWSPAN));}

  /**
   * Both limits equal 8190, that is 2 to the 13th minus 2.
   */
  private static final int MAX_COLSPAN = (1<<13)-2;
  private static final int MAX_ROWSPAN = (1<<13)-2;
}
