/*
 * Picks the render box for each document element from its tag, its class and its computed display
 * keyword. createRenderer rules out display none first. It then sends elements with no display
 * (text content, or a null display) through a short tag chain. Every other element goes through a
 * longer chain of tag and class checks, then display checks for table parts, list items and
 * blocks, and falls back to a text box. Note-call elements also hand their new box to their note
 * through setRenderer, so building a box has that side effect. A null result means the element
 * gets no box.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.IFrameElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.elements.NoteCallElement;
import com.melvatro.html.doc.elements.NoteElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.CaptionRender;
import com.melvatro.html.doc.render.ColumnBox;
import com.melvatro.html.doc.render.ColumnGroupRenderer;
import com.melvatro.html.doc.render.DisplayFilterRenderer;
import com.melvatro.html.doc.render.EmptyBoxRenderer;
import com.melvatro.html.doc.render.ReferenceBox;
import com.melvatro.html.doc.render.HeadingAnchor;
import com.melvatro.html.doc.render.ImageRender;
import com.melvatro.html.doc.render.InlineBlockRenderer;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.AttachmentRenderer;
import com.melvatro.html.doc.render.ListItem;
import com.melvatro.html.doc.render.PageBackgroundRenderer;
import com.melvatro.html.doc.render.PageBreakBoxRenderer;
import com.melvatro.html.doc.render.PageBreakRender;
import com.melvatro.html.doc.render.RowBlock;
import com.melvatro.html.doc.render.RuleRender;
import com.melvatro.html.doc.render.SelectBoxRenderer;
import com.melvatro.html.doc.render.FieldsetRenderer;
import com.melvatro.html.doc.render.TableCellRenderer;
import com.melvatro.html.doc.render.TableRenderer;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.render.TableRowBox;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.parser.ElementKind;

/**
 * Chooses the render box for each element. Tag checks come before display checks, so a DIV, SPAN,
 * P, IMG and similar tags get their tag's renderer whatever their display value.
 */
public class RendererFactory2 extends RendererFactory
{
    /**
     * Passes true to the RendererFactory constructor; layoutFlag, used below for text and
     * note-call boxes, is not declared here and so comes from that superclass.
     */
    public RendererFactory2()
    {
        super(true);
    }

    /**
     * Each branch returns, so the first matching test decides the box and the order of the tests
     * is the rule set. The parent argument is not read.
     */
    @Override
    public RenderBox createRenderer(DocElement element, RenderBox parent) throws ForcedTerminationException
    {
        // A text element skips the display lookup and always takes the no-display branch. In that
        // branch a BR tag gets page-break handling.
        CssKeyword display = (element instanceof ContentElement) ? null : element.getDisplay();
        // An element with display none gets no renderer, and null is returned to the caller.
        if (display == CssKeyword.none)
        {
            return null;
        }
        // Reached by every ContentElement and by any other element whose getDisplay returns null.
        if (display == null)
        {
            // Tags are compared by reference, so getTag must return the ElementKind constants
            // themselves.
            if (element.getTag() == ElementKind.BR)
            {
                // Both properties are checked and either can set the flag. For example,
                // page-break-before auto with page-break-after left still gives true, and the BR
                // becomes a PageBreakRender.
                boolean hasPageBreak = false;
                CssValue v = element.getStyle().getCssValue("page-break-before");
                // Any of always, left or right on either break property makes the line break a page
                // break wrapped in a new PageBreakElement.
                if (v == CssKeyword.always || v == CssKeyword.left || v == CssKeyword.right)
                    hasPageBreak = true;
                v = element.getStyle().getCssValue("page-break-after");
                if (v == CssKeyword.always || v == CssKeyword.left || v == CssKeyword.right)
                    hasPageBreak = true;
                if (hasPageBreak)
                {
                    return new PageBreakRender(new BoxElement(element));
                }else{
                    // A BR with no break value on either property keeps its own element and gets a
                    // PageBreakBoxRenderer.
                    return new PageBreakBoxRenderer(element);
                }
            }
            else if (element.getTag() == ElementKind.IMG)
                return new ImageRender(element);
            else if (element.getTag() == ElementKind.PAGE_BREAK)
                return new PageBreakRender(element);
            else if (element.getTag() == ElementKind.REFERENCE)
                return new ReferenceBox(element);
            else if (! (element instanceof ContentElement) && (element.getStyle().getStyleValue("width") != null || (element
                    .getStyle().getStyleValue("height") != null)))
            {
                // A non-text element with no display but with an explicit width or height style
                // value is given a ListItem box instead of a text box.
                return new ListItem(element);
            }
            else
            {
                // Text content and unsized undisplayed elements end here, so this is the default
                // when display is null.
                RenderBox tr = new TextRender(element, layoutFlag);
                // The box of a note call is also handed to its note, which places the note body by
                // the call's position.
                if (element.getTag() == ElementKind.FOOTNOTE_CALL ||
                        element.getTag() == ElementKind.ENDNOTE_CALL)
                {
                    // For FOOTNOTE_CALL and ENDNOTE_CALL tags the element must be a
                    // NoteCallElement whose note is a NoteElement, or these casts throw
                    // ClassCastException.
                    NoteElement container =
                            (NoteElement) ((NoteCallElement) element).getNote();
                    container.setRenderer(tr);
                }
                return tr;
            }
        }
        else if (element.getTag() == ElementKind.FOOTNOTE_CALL)
        {
            // With a display value, a footnote call gets a BaseRenderBox rather than a TextRender,
            // and it is registered with its note the same way.
            RenderBox r = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
            NoteElement container =
                    (NoteElement) ((NoteCallElement) element).getNote();
            container.setRenderer(r);
            return r;
        }
        else if (element.getTag() == ElementKind.ENDNOTE_CALL)
        {
            // Same as the footnote branch, for endnote calls.
            RenderBox r = new BaseRenderBox(element).withLayoutFlag(layoutFlag);
            NoteElement container =
                    (NoteElement) ((NoteCallElement) element).getNote();
            container.setRenderer(r);
            return r;
        }
        else if (element.getTag() == ElementKind.WATERMARK
                || element.getTag() == ElementKind.PAGE_BACKGROUND
                || element.getTag() == ElementKind.PAGE_HEADER
                || element.getTag() == ElementKind.PAGE_FOOTER
                || element.getTag() == ElementKind.FOOTNOTE_SEPARATOR
                || element.getTag() == ElementKind.ENDNOTE_SEPARATOR)
        {
            // Page-level decoration and separator tags all share one renderer type.
            return new PageBackgroundRenderer(element);
        }
        else if (element.getTag() == ElementKind.WBR
                || element.getTag() == ElementKind.BASE)
            return new EmptyBoxRenderer(element);
        else if (element.getTag() == ElementKind.P)
            return new ListItem(element);
        else if (element.getTag() == ElementKind.HR)
            return new RuleRender(element);
        else if (element.getTag() == ElementKind.ATTACHMENT)
            return new AttachmentRenderer(element);
        else if (element.getTag() == ElementKind.BOOKMARK)
            return new HeadingAnchor(element);
        else if (element.getTag() == ElementKind.FIELDSET)
        {
            return new FieldsetRenderer(element);
        }
        else if (element.getTag() == ElementKind.IMG)
            return new ImageRender(element);
        else if (element instanceof CustomElement)
        {
            // CustomElement is tested after the tag checks above, so a custom element with one of
            // those tags takes that tag's renderer instead.
            return new InlineBlockRenderer(element);
        }
        else if (element instanceof IFrameElement)
        {
            return new DisplayFilterRenderer(element);
        }
        else if (element.getTag() == ElementKind.INPUT)
        {
            // The cast requires INPUT elements to be InputElement. Image inputs are drawn as
            // images and every other input type gets an InputRenderer.
            if(((InputElement) element).getInputType() == CssKeyword.image)
            {
                return new ImageRender(element);
            }else
            {
                return new InputRenderer(element);
            }
        }
        else if (element.getTag() == ElementKind.SELECT)
            return new SelectBoxRenderer(element);
        else if (element.getTag() == ElementKind.TEXTAREA)
            return new ListItem(element);
        else if (display == CssKeyword.table || display == CssKeyword.INLINE_TABLE ||
                display == CssKeyword.inline && element.getTag() == ElementKind.BUTTON)
        {
            // A table-displayed element that is not a TABLE and has no children gets no renderer.
            if(element.getTag() == ElementKind.TABLE || element.getChildCount() != 0)
            {
                // && binds tighter than ||, so this branch is table, inline-table, or an inline
                // BUTTON. A BUTTON with children is not a TableElement and gets a ListItem. A
                // TableElement gets a TableRenderer.
                if (!(element instanceof TableElement))
                    return new ListItem(element);
                return new TableRenderer((TableElement) element);
            }else{
                // For example, a DIV with display table and no children, or a childless inline
                // BUTTON.
                return null;
            }
        }
        else if (display == CssKeyword.TABLE_CAPTION)
        {
            // Empty captions, blocks and row groups return null, so they produce no box.
            if (element.getChildCount() == 0)
                return null;
            // A caption with at least one child gets a CaptionRender.
            return new CaptionRender(element);
        }
        else if (display == CssKeyword.TABLE_ROW)
        {
            // A row with no children gets no box.
            if (element.getChildCount() == 0)
                return null;
            // A row with at least one child gets a TableRowBox.
            return new TableRowBox(element);
        }
        else if (display == CssKeyword.TABLE_CELL)
        {
            // Unlike rows, captions and row groups, a cell gets a box even with no children.
            return new TableCellRenderer(element);
        }
        else if (display == CssKeyword.TABLE_COLUMN)
        {
            // Table columns must be TableElement instances, or the cast throws.
            return new ColumnBox((TableColumnElement) element);
        }
        else if (display == CssKeyword.TABLE_ROW_GROUP ||
                display == CssKeyword.TABLE_HEADER_GROUP ||
                display == CssKeyword.TABLE_FOOTER_GROUP)
        {
            // This covers body, header and footer row groups alike.
            if (element.getChildCount() == 0)
                return null;
            // A row group with at least one child gets a RowBlock.
            return new RowBlock(element);
        }
        else if (display == CssKeyword.TABLE_COLUMN_GROUP)
        {
            // A column group always gets a box, with no child count check.
            return new ColumnGroupRenderer(element);
        }
        // Every earlier branch returns, so these separate ifs run only when no earlier test
        // matched.
        if (display == CssKeyword.LIST_ITEM)
        {
            return new ListItem(element);
        }
        // For example, a DIV with display flex gets a ListItem. Plain inline and any other keyword
        // not named above skip this test and get a TextRender.
        if (display == CssKeyword.block || display == CssKeyword.flowRoot || display == CssKeyword.INLINE_BLOCK ||
                display == CssKeyword.flex || display == CssKeyword.INLINE_FLEX)
        {
            return new ListItem(element);
        }
        // Any other display value falls back to a text renderer.
        return new TextRender(element, layoutFlag);
    }

    /**
     * Only e is used, and it is passed straight to ListItem; parent is not read.
     */
    @Override
    public RenderBox2 createDefaultBox(final DocElement e, RenderBox parent)
    {
        // The default renderer is always a ListItem, whatever the element.
        return new ListItem(e);
    }
}
