package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssName;
import com.melvatro.css.Term;
import com.melvatro.html.doc.elements.BodyElement;
import com.melvatro.html.doc.elements.CDataElement;
import com.melvatro.html.doc.elements.ClassRule;
import com.melvatro.html.doc.elements.ColumnElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.FunctionTerm;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.RenderOwner;
import com.melvatro.html.doc.elements.SelectorContext;
import com.melvatro.html.doc.render.AlternativeRule;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.ButtonBox;
import com.melvatro.html.doc.render.CDataRender;
import com.melvatro.html.doc.render.CachingRenderBox;
import com.melvatro.html.doc.render.CaptionRender;
import com.melvatro.html.doc.render.ClassRuleBox;
import com.melvatro.html.doc.render.ColumnBox;
import com.melvatro.html.doc.render.ColumnGroupRenderer;
import com.melvatro.html.doc.render.CounterStack;
import com.melvatro.html.doc.render.EmbedBox;
import com.melvatro.html.doc.render.FloatPlaceholder;
import com.melvatro.html.doc.render.FormBox;
import com.melvatro.html.doc.render.ImageItem;
import com.melvatro.html.doc.render.ImageRender;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.LinkRenderBox;
import com.melvatro.html.doc.render.PageBreakRender;
import com.melvatro.html.doc.render.ParseContext;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RowBlock;
import com.melvatro.html.doc.render.RuleRender;
import com.melvatro.html.doc.render.SelectBoxRenderer;
import com.melvatro.html.doc.render.TableCellBox;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.parser.MarkupStrings;

public class RendererFactory implements ElementRenderer {

    protected boolean layoutFlag;

    public RendererFactory(boolean layoutFlag) {
        this.layoutFlag = layoutFlag;
    }

    @Override
    public RenderBox createRenderer(DocElement element, RenderBox parent) throws ForcedTerminationException {
        // The body element never has its display read, so it can never be dropped as display:none.
        CssName name = (element instanceof BodyElement) ? null : element.getDisplay();
        if (name == CssName.none) {
            // display:none
            return null;
        }
        if (element instanceof ClassRule) {
            return new ClassRuleBox(element);
        }
        // Elements with no display value are sorted by tag; anything else that is not blocky and
        // has no size falls back to a text render.
        if (name == null) {
            if (element.getTag() == MarkupStrings.MARKER) {
                boolean p = false;
                Term t = element.getStyle().getProperty("page-break-before");
                // Any of always, left or right on either side turns the marker into a page break;
                // otherwise it becomes a counter holder.
                if (t == CssName.always) {
                    p = true;
                } else if (t == CssName.left) {
                    p = true;
                } else if (t == CssName.right) {
                    p = true;
                }
                t = element.getStyle().getProperty("page-break-after");
                if (t == CssName.always) {
                    p = true;
                } else if (t == CssName.left) {
                    p = true;
                } else if (t == CssName.right) {
                    p = true;
                }
                if (p) {
                    return new PageBreakRender(new SelectorContext(element));
                }
                return new CounterStack(element);
            }

            if (element.getTag() == MarkupStrings.IMG) {
                // Image renders here get no layout flag, unlike most other boxes.
                ImageRender ir = new ImageRender(element);
                return ir;
            }

            if (element.getTag() == MarkupStrings.PAGE_BREAK) {
                PageBreakRender pbr = new PageBreakRender(element);
                return pbr;
            }

            if (element.getTag() == MarkupStrings.FLOAT) {
                FloatPlaceholder fp = new FloatPlaceholder(element);
                return fp.withLayoutFlag(layoutFlag);
            }

            if (!(element instanceof BodyElement)) {
                // A non-block element still gets a full box when it has a flex-basis, width or
                // height, so those sizes can apply.
                if (element.getStyle().isBlocky()
                        || element.getStyle().getProperty("flex-basis") != null
                        || element.getStyle().getProperty("width") != null
                        || element.getStyle().getProperty("height") != null) {
                    BaseRenderBox br = new BaseRenderBox(element);
                    return br.withLayoutFlag(layoutFlag);
                }
            }

            return new TextRender(element, layoutFlag);
        }
        // Link-like tags skip all of this and always become a link box, whatever their display.
        if (element.getTag() != MarkupStrings.A && element.getTag() != MarkupStrings.LINK
                && element.getTag() != MarkupStrings.AREA && element.getTag() != MarkupStrings.MAP && element.getTag() != MarkupStrings.BOOKMARK
                && element.getTag() != MarkupStrings.ANCHOR) {
            if (element.getTag() == MarkupStrings.OBJECT || element.getTag() == MarkupStrings.EMBED) {
                return new EmbedBox(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == MarkupStrings.TR) {
                return new BaseRenderBox(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == MarkupStrings.HR) {
                return new RuleRender(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == MarkupStrings.FORM) {
                return new FormBox(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == MarkupStrings.BUTTON) {
                return new ButtonBox(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == MarkupStrings.TEMPLATE) {
                return new ParseContext(element).withLayoutFlag(layoutFlag);
            }

            if (element.getTag() == MarkupStrings.IMG) {
                ImageRender ir = new ImageRender(element);
                return ir;
            }

            if (element instanceof CDataElement) {
                return new CDataRender(element).withLayoutFlag(layoutFlag);
            }

            if (element.getTag() == MarkupStrings.INPUT) {
                // An input of type image is rendered as an image, not as a form control.
                if (((InputElement) element).getInputType() == CssName.image) {
                    return new ImageRender(element).withLayoutFlag(layoutFlag);
                }
                return new InputRenderer(element).withLayoutFlag(layoutFlag);
            }

            if (element.getTag() == MarkupStrings.SELECT) {
                SelectBoxRenderer sb = new SelectBoxRenderer(element);
                return sb.withLayoutFlag(layoutFlag);
            }

            if (element.getTag() == MarkupStrings.ICON) {
                ImageItem ii = new ImageItem(element);
                return ii.withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == MarkupStrings.OPTION) {
                // The created box is handed back to the owner so the select can reach its option
                // boxes; this assumes the element is a FunctionTerm whose owner is a RenderOwner.
                RenderBox br = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
                ((RenderOwner) ((FunctionTerm) element).getOwner()).setRenderBox(br);
                return br;
            }
            if (element.getTag() == MarkupStrings.OPTGROUP) {
                RenderBox br = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
                ((RenderOwner) ((FunctionTerm) element).getOwner()).setRenderBox(br);
                return br;
            }
            // Labels and inline-blocks with no children produce no box; BR is kept although it
            // never has children.
            if ((name == CssName.inlineBlock) || element.getTag() == MarkupStrings.LABEL
                    || element.getTag() == MarkupStrings.BR) {
                // only BR is rendered without children
                if(element.getTag() != MarkupStrings.BR) if(element.getChildCount() == 0)
                {
                    return null;
                }

                return new BoxRenderer(element);
            }
            if (name == CssName.tableCaption) {
                // Empty captions and row groups produce no box so they take no space.
                if (element.getChildCount() == 0) {
                    return null;
                }
                return new CaptionRender(element).withLayoutFlag(layoutFlag);
            }

            if (name == CssName.block) {
                BlockBox bb = new BlockBox(element);
                return bb.withLayoutFlag(layoutFlag);
            }

            if (name == CssName.tableCell) {
                return new TableCellBox(element).withLayoutFlag(layoutFlag);
            }
            if (name == CssName.tableColumn) {
                return new ColumnBox((ColumnElement) element).withLayoutFlag(layoutFlag);
            }
            if (name == CssName.tableRowGroup) {
                if (element.getChildCount() == 0) {
                    return null;
                }
                // Header and body row groups get no layout flag, unlike footer groups.
                return new RowBlock(element);
            }
            if (name == CssName.tableHeaderGroup) {
                if (element.getChildCount() == 0) {
                    return null;
                }
                return new RowBlock(element);
            }
            if (name == CssName.tableFooterGroup) {
                if (element.getChildCount() == 0) {
                    return null;
                }
                return new RowBlock(element).withLayoutFlag(layoutFlag);
            }

            if (name == CssName.tableColumnGroup) {
                return new ColumnGroupRenderer(element).withLayoutFlag(layoutFlag);
            }

            if ((name == CssName.listItem)) {
                RenderBox br = new AlternativeRule(element).withLayoutFlag(layoutFlag);
                return br;
            }

            if ((name == CssName.flex || name == CssName.inlineFlex || name == CssName.boxFlex || name == CssName.inlineBox)) {
                return new CachingRenderBox(element).withLayoutFlag(layoutFlag);
            }

            // The inlineBlock test here is never reached, since inline-blocks are already handled
            // above.
            if ((name == CssName.table || name == CssName.tableRow || name == CssName.inlineBlock || name == CssName.inlineTable)) {
                RenderBox br = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
                return br;
            }

            return new TextRender(element, layoutFlag);
        }
        LinkRenderBox lrb = new LinkRenderBox(element);
        return lrb.withLayoutFlag(layoutFlag);
    }

    @Override
    public RenderBox2 createDefaultBox(DocElement d, RenderBox parent) {
        return new BaseRenderBox(d);
    }
}
