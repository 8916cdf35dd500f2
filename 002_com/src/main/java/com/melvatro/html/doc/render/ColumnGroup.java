/*
 * Holds the TableColumn boxes of a column group and its span, read from the element's style with 1
 * as the default. Columns join through addChild, which links each one to this group and flags the
 * enclosing BlockBox so its children are laid out again. The child list is created lazily, so
 * countChildren, getFirstChild and toTreeString all treat a null list as empty.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;

import java.util.ArrayList;

public class ColumnGroup extends LayoutBox
{
  ArrayList<TableColumn> children;
  public int span = 1;

  public ColumnGroup() {
    this(null);
  }

  public ColumnGroup(Element e)
  {
    super(e);
    if (e != null)
      this.span = e.getStyle().getInteger("span", 1);
  }

  @Override
  public ElementRenderer addChild(ElementRenderer child)
  {
    // A child with no element node passes this check, so anonymous columns are kept and only
    // hidden elements are dropped.
    if ((child == null) || ((child.node != null) && (child.node.getDisplay() == CssKeyword.none)))
      return null;
    // Any other box type is refused with null, which tells the caller the child was not adopted.
    if ((child instanceof TableColumn)) {
      if (this.children == null)
        this.children = new ArrayList<>();
      this.children.add((TableColumn)child);

      // getBlockBox casts the container, so this group must already sit inside a BlockBox before a
      // column is added.
      getBlockBox().childrenChanged = true;
      getBlockBox().setNeedsLayout(false);
      child.setContainer(this);
      return child;
    }
    return null;
  }

  public BlockBox getBlockBox()
  {
    return (BlockBox)getContainer();
  }

  public int countChildren()
  {
    return this.children == null ? 0 : this.children.size();
  }

  @Override
  public int getChildCount2()
  {
    return countChildren();
  }

  public TableColumn getFirstChild()
  {
    if ((this.children == null) || (this.children.size() == 0))
      return null;
    return this.children.get(0);
  }

  @Override
  public StringBuilder toTreeString(int verbose, int indentLevel)
  {
    StringBuilder indent = createIndent(indentLevel);
    StringBuilder buf = new StringBuilder(indent)
      .append("<")
      .append(this.node == null ? "anonymous" : this.node.getName())
      .append(">\n");

    if (this.children != null) {
      for (TableColumn column : this.children) {
        buf.append(column.toTreeString(verbose, indentLevel + 1));
      }
    }
    return buf;
  }
}
