/*
 * Lays out a single table cell: it opens the cell on the renderer, then either stops early for a
 * table-of-contents page reference with page numbers turned off, or lays out the child renderers
 * in order. Before laying out children it scans them for any non-zero content size, and writes one
 * non-breaking space instead when there is none or when there are no children at all. Each path
 * that reaches the end turns page numbering off and reports the layout as done.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Alignment.TextAlign;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;

public final class CellBox extends TableCell
{
  public CellBox(final Element elem)
  {
    super(elem);
  }

  @Override
  public RenderResult doLayout() throws IOException
  {

    final BaseRenderer2 pr = (BaseRenderer2) getRenderContext();
    pr.setName(node.getName());
    // The direction argument is "rtl" when either the document or the element is right-to-left,
    // otherwise null.
    pr.beginCell(Pagination.CellKind.TD,false,node.getBackground(),null,0.0F,0.0F,getLanguage(),isRtl() || node.isRightToLeft() ? "rtl": null);
    // Only a table of contents cell whose text holds a "$[pageref " placeholder is checked here;
    // the cell has already been opened above, so an early return leaves it open with no content.
    if (getTable().getElement().getKind() == ElementKind.TOC
     && getElement().getText().indexOf("$[pageref ")>=0)
    {
       // The fallback passed for "pd4toc" depends on the cell's own "nopagenum" value, so the
       // keyword can come from the table style or from the cell style.
       final String cls = getTable().getStyle().getResolvedString("pd4toc", getStyle().getStringValue("nopagenum") == null ? "" : "nopagenum");
       final String cls1 = getTable().getStyle().getResolvedString("pd4toc","");
      if (cls.indexOf("nopagenum") >= 0 || cls1.indexOf("nopagenum") >= 0)
      {
        pr.setPageNumbering(false);
        return RenderResult.DONE;
      }
    }

    pr.setAlign(node.getAlign(node.isRightToLeft() ? TextAlign.Right : TextAlign.Left));
    pr.setVerticalAlign(node.getStyle().getResolvedString("vertical-align",null));
    if (children != null)
    {
      boolean nonZeroContent=false;
	  // The scan stops at the first child with non-zero content size; startChild is called for
	  // each child visited up to that point.
	  for (ElementRenderer child:children)
	  {
		  pr.startChild();
		  if (child.node.getContentSize() != 0)
		  {
			  nonZeroContent = true;
			  break;
		  }
	  }
      if(!nonZeroContent) {
          pr.writeText("\u00A0",0,0);
      }
      else {
          ElementRenderer prevChild = null;
          for (final ElementRenderer child : children) {
              pr.startChild();
              if (prevChild != null && prevChild instanceof BoxRenderer
                      && child.isTransparent())
                  pr.setSeparator(true);
              // A FlushRenderer that directly follows a LayoutBox which is not skipped is passed
              // over without layout.
              if (prevChild instanceof LayoutBox && !prevChild.isSkippedNode() && child instanceof FlushRenderer) {
                  continue;
              }
              // An empty non-SPAN BaseRenderer is laid out only right after a child with content,
              // and prevChild is then cleared. For children A (content 5), B (empty), C (empty), A
              // and B are laid out and C is skipped.
              if (child instanceof BaseRenderer && child.node.getKind() != ElementKind.SPAN && child.node.getContentSize() == 0) {
                  if (prevChild != null && prevChild.node.getContentSize() > 0)
                  {
                      prevChild = null;
                      child.doLayout();
                  }
                  continue;
              }
              prevChild = child;
              prevChild.doLayout();
          }
      }
    }
    else {
        pr.writeText("\u00A0",0,0);
    }
    pr.setPageNumbering(false);
    return RenderResult.DONE;
  }

  @Override
  public boolean isRtl()
  {
    // Direction comes from the whole document, not from this cell.
    return node.getDocument().isRtl();
  }

}
