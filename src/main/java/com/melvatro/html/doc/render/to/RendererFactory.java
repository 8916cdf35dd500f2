/*
 * Picks the render box for each document element from its display keyword and its tag, and returns
 * null when the element should produce no box. createRenderer first drops display:none elements
 * and sends iframes to a display filter. It then sorts elements with no display value by tag and
 * size, and elements with a display value by tag first and display keyword second. The flag given
 * to the constructor is applied to most boxes through withLayoutFlag; image renders, page-break
 * renders, table boxes and header or body row groups are returned without it. For note calls,
 * footnotes and endnotes, the new box is also registered on the linked call or note, so creating a
 * box changes the element objects as well.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.elements.IFrameElement;
import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.NoteElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.NoteCallElement;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.ListMarkerRenderer;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.TableRowBox;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.render.HeadingAnchor;
import com.melvatro.html.doc.render.InlineBlockRenderer;
import com.melvatro.html.doc.render.CachingRenderBox;
import com.melvatro.html.doc.render.CaptionRender;
import com.melvatro.html.doc.render.DisplayFilterRenderer;
import com.melvatro.html.doc.render.ColumnBox;
import com.melvatro.html.doc.render.ColumnGroupRenderer;
import com.melvatro.html.doc.render.PageBreakBoxRenderer;
import com.melvatro.html.doc.render.EmptyBoxRenderer;
import com.melvatro.html.doc.render.ReferenceBox;
import com.melvatro.html.doc.render.AttachmentRenderer;
import com.melvatro.html.doc.render.ImageItem;
import com.melvatro.html.doc.render.ImageRender;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.LinkRenderBox;
import com.melvatro.html.doc.render.PageBreakRender;
import com.melvatro.html.doc.render.FieldsetRenderer;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RowBlock;
import com.melvatro.html.doc.render.RuleRender;
import com.melvatro.html.doc.render.SelectBoxRenderer;
import com.melvatro.html.doc.render.TableCellBox;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.parser.ElementKind;

/**
 * Holds no state besides the flag, which each box created afterwards receives.
 */
public class RendererFactory implements ElementRenderer {

    /**
     * Protected, so a subclass can change it; a change affects only boxes created after it.
     */
    protected boolean layoutFlag;

    public RendererFactory(boolean layoutFlag) {
        this.layoutFlag = layoutFlag;
    }

    /**
     * Returns null for display:none, for childless table-like elements that are not TABLE tags,
     * and for childless captions, row groups, header groups and footer groups; every other path
     * returns a new box.
     */
    @Override
    public RenderBox createRenderer(DocElement element, RenderBox parent) throws ForcedTerminationException {
        // A text element never has its display read, so it can never be dropped as display:none.
        CssKeyword name = (element instanceof ContentElement) ? null : element.getDisplay();
        // name is null both for text elements and for any element whose getDisplay gives null, so
        // both reach the tag-based branch below.
        if (name == CssKeyword.none) {
            // display:none
            return null;
        }
        // The iframe test comes before the split on display, so an iframe gets a
        // DisplayFilterRenderer whatever its display, as long as it is not none.
        if (element instanceof IFrameElement) {
            return new DisplayFilterRenderer(element);
        }
        // Elements with no display value are sorted by tag; anything else that is not blocky and
        // has no size falls back to a text render.
        if (name == null) {
            if (element.getTag() == ElementKind.BR) {
                // p records whether either property asks for a break; for example
                // page-break-before auto with page-break-after left still sets p to true.
                boolean p = false;
                CssValue t = element.getStyle().getCssValue("page-break-before");
                // Any of always, left or right on either side turns the line break into a page break;
                // otherwise it becomes the line-break box.
                if (t == CssKeyword.always) {
                    p = true;
                } else if (t == CssKeyword.left) {
                    p = true;
                } else if (t == CssKeyword.right) {
                    p = true;
                }
                t = element.getStyle().getCssValue("page-break-after");
                if (t == CssKeyword.always) {
                    p = true;
                } else if (t == CssKeyword.left) {
                    p = true;
                } else if (t == CssKeyword.right) {
                    p = true;
                }
                if (p) {
                    // Here the element is wrapped in a BoxElement first, while a PAGE_BREAK tag
                    // below is passed to PageBreakRender directly.
                    return new PageBreakRender(new BoxElement(element));
                }
                return new PageBreakBoxRenderer(element);
            }

            if (element.getTag() == ElementKind.IMG) {
                // Image renders here get no layout flag, unlike most other boxes.
                ImageRender ir = new ImageRender(element);
                return ir;
            }

            if (element.getTag() == ElementKind.PAGE_BREAK) {
                PageBreakRender pbr = new PageBreakRender(element);
                return pbr;
            }

            if (element.getTag() == ElementKind.REFERENCE) {
                ReferenceBox fp = new ReferenceBox(element);
                return fp.withLayoutFlag(layoutFlag);
            }

            // Text elements skip the size test and always fall through to TextRender.
            if (!(element instanceof ContentElement)) {
                // A non-block element still gets a full box when it has a flex-basis, width or
                // height, so those sizes can apply.
                if (element.isBlock()
                        || element.getStyle().getStyleValue("flex-basis") != null
                        || element.getStyle().getStyleValue("width") != null
                        || element.getStyle().getStyleValue("height") != null) {
                    BaseRenderBox br = new BaseRenderBox(element);
                    return br.withLayoutFlag(layoutFlag);
                }
            }

            // The cast below assumes that every FOOTNOTE_CALL or ENDNOTE_CALL element is a
            // NoteCallElement whose note is a NoteElement; any other element class with those tags
            // throws ClassCastException.
            RenderBox tr = new TextRender(element, layoutFlag);
            if (element.getTag() == ElementKind.FOOTNOTE_CALL || element.getTag() == ElementKind.ENDNOTE_CALL) {
                ((NoteElement) ((NoteCallElement) element).getNote()).setRenderer(tr);
            }
            return tr;
        }
        // Link-like tags skip all of this and always become a link box, whatever their display.
        if (element.getTag() != ElementKind.WATERMARK && element.getTag() != ElementKind.PAGE_BACKGROUND
                && element.getTag() != ElementKind.PAGE_HEADER && element.getTag() != ElementKind.PAGE_FOOTER && element.getTag() != ElementKind.FOOTNOTE && element.getTag() != ElementKind.FOOTNOTE_SEPARATOR
                && element.getTag() != ElementKind.ENDNOTE_SEPARATOR) {
            // Every tag other than watermark, page background, header, footer, footnote and the
            // two separators goes through this chain. Tag tests run before display tests, so an HR
            // with display table becomes a RuleRender, not a TableBox.
            if (element.getTag() == ElementKind.OBJECT || element.getTag() == ElementKind.EMBED) {
                return new EmptyBoxRenderer(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == ElementKind.HR) {
                return new RuleRender(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == ElementKind.ATTACHMENT) {
                return new AttachmentRenderer(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == ElementKind.BOOKMARK) {
                return new HeadingAnchor(element).withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == ElementKind.FIELDSET) {
                return new FieldsetRenderer(element).withLayoutFlag(layoutFlag);
            }

            // An image with a display value is handled like one without: an ImageRender with no
            // layout flag.
            if (element.getTag() == ElementKind.IMG) {
                ImageRender ir = new ImageRender(element);
                return ir;
            }

            // Any CustomElement that reaches this test becomes an inline-block renderer whatever
            // its display, including table or flex values.
            if (element instanceof CustomElement) {
                return new InlineBlockRenderer(element).withLayoutFlag(layoutFlag);
            }

            // The cast below assumes INPUT-tagged elements are InputElement instances.
            if (element.getTag() == ElementKind.INPUT) {
                // An input of type image is rendered as an image, not as a form control.
                if (((InputElement) element).getInputType() == CssKeyword.image) {
                    return new ImageRender(element).withLayoutFlag(layoutFlag);
                }
                return new InputRenderer(element).withLayoutFlag(layoutFlag);
            }

            if (element.getTag() == ElementKind.SELECT) {
                SelectBoxRenderer sb = new SelectBoxRenderer(element);
                return sb.withLayoutFlag(layoutFlag);
            }

            // A textarea gets an ImageItem box rather than an input renderer.
            if (element.getTag() == ElementKind.TEXTAREA) {
                ImageItem ii = new ImageItem(element);
                return ii.withLayoutFlag(layoutFlag);
            }
            if (element.getTag() == ElementKind.FOOTNOTE) {
                // The note's box is handed to its owner, the note call, so the call can reach it;
                // notes are WrapperElements whose owner is the call's NoteCallElement.
                RenderBox br = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
                ((NoteCallElement) ((NoteElement) element).getOwner()).setRenderer(br);
                return br;
            }
            // Same registration as for footnotes: the call's NoteCallElement is given this box.
            if (element.getTag() == ElementKind.ENDNOTE) {
                RenderBox br = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
                ((NoteCallElement) ((NoteElement) element).getOwner()).setRenderer(br);
                return br;
            }
            // Tables with no children produce no box; a TABLE element is kept although it may
            // have none.
            if ((name == CssKeyword.table) || name == CssKeyword.INLINE_TABLE
                    || element.getTag() == ElementKind.TABLE) {
                // only a TABLE is rendered without children
                if(element.getTag() != ElementKind.TABLE) if(element.getChildCount() == 0)
                {
                    return null;
                }

                // The table box is returned without the layout flag, and a TABLE tag reaches it
                // even when its display is, for example, block.
                return new TableBox(element);
            }
            if (name == CssKeyword.TABLE_CAPTION) {
                // Empty captions and row groups produce no box so they take no space.
                if (element.getChildCount() == 0) {
                    return null;
                }
                return new CaptionRender(element).withLayoutFlag(layoutFlag);
            }

            if (name == CssKeyword.TABLE_ROW) {
                TableRowBox bb = new TableRowBox(element);
                return bb.withLayoutFlag(layoutFlag);
            }

            if (name == CssKeyword.TABLE_CELL) {
                return new TableCellBox(element).withLayoutFlag(layoutFlag);
            }
            // The cast assumes an element with display table-column is a TableColumnElement; any
            // other class throws ClassCastException.
            if (name == CssKeyword.TABLE_COLUMN) {
                return new ColumnBox((TableColumnElement) element).withLayoutFlag(layoutFlag);
            }
            if (name == CssKeyword.TABLE_ROW_GROUP) {
                if (element.getChildCount() == 0) {
                    return null;
                }
                // Header and body row groups get no layout flag, unlike footer groups.
                return new RowBlock(element);
            }
            if (name == CssKeyword.TABLE_HEADER_GROUP) {
                if (element.getChildCount() == 0) {
                    return null;
                }
                return new RowBlock(element);
            }
            if (name == CssKeyword.TABLE_FOOTER_GROUP) {
                if (element.getChildCount() == 0) {
                    return null;
                }
                return new RowBlock(element).withLayoutFlag(layoutFlag);
            }

            // Unlike row, header and footer groups, a column group is given a box even when it has
            // no children.
            if (name == CssKeyword.TABLE_COLUMN_GROUP) {
                return new ColumnGroupRenderer(element).withLayoutFlag(layoutFlag);
            }

            if ((name == CssKeyword.LIST_ITEM)) {
                RenderBox br = new ListMarkerRenderer(element).withLayoutFlag(layoutFlag);
                return br;
            }

            // All four flex-like keywords share one caching box type.
            if ((name == CssKeyword.flex || name == CssKeyword.INLINE_FLEX || name == CssKeyword.BOX_FLEX || name == CssKeyword.inlineBox)) {
                return new CachingRenderBox(element).withLayoutFlag(layoutFlag);
            }

            // The inlineBlock test here is never reached, since inline-blocks are already handled
            // above.
            if ((name == CssKeyword.table || name == CssKeyword.block || name == CssKeyword.INLINE_BLOCK || name == CssKeyword.INLINE_TABLE)) {
                // Reached for block and inline-block; table and inline-table were already returned
                // as TableBox above.
                RenderBox br = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
                return br;
            }

            // Any display value not matched above ends here as a text render carrying the flag.
            return new TextRender(element, layoutFlag);
        }
        // Reached only by the seven page-level tags excluded by the test above, whatever their
        // display, unless it is none.
        LinkRenderBox lrb = new LinkRenderBox(element);
        return lrb.withLayoutFlag(layoutFlag);
    }

    /**
     * Ignores parent and applies no layout flag; each call builds a new plain box.
     */
    @Override
    public RenderBox2 createDefaultBox(DocElement d, RenderBox parent) {
        return new BaseRenderBox(d);
    }
}
