/*
 * Manages a table's structural children (caption, header, footer and body row groups) inside the
 * container's child vector, finding each by scanning the children for its type and tag. Each
 * setter first removes the existing part, then places the new one: caption at the front, header
 * after leading captions and column groups, footer at the end. New body groups go after the last
 * body. The getOrCreate methods build implicit groups sharing this table's style object when none
 * exists. The border style comes from rulesMode together with the bordered and solidBorders flags.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.util.ArrayList;
import java.util.Vector;

public final class TableElement extends TableChild {
    /**
     * Read only by getBorderStyle, and only while rulesMode is UnsetRules.
     */
    private boolean bordered = false;
    private boolean solidBorders = false;
    private RulesMode rulesMode = RulesMode.UnsetRules;

    public TableElement(ContainerElement parent, CssStyle documentStyle, HtmlElement tag,
                        CssKeyword display, DocumentContext context, boolean implicit) {
        super(parent, documentStyle, tag, display, context, implicit);
    }

    /**
     * Returns the first caption found; getChildren is null until something is added, which counts
     * as no children.
     */
    TableCaption getCaption() {
        final Vector childList = getChildren();
        int count = childList == null ? 0 : childList.size();
        for (int i = 0; i < count; i++) {
            final Object child = childList.get(i);
            if (child instanceof TableCaption)
                return (TableCaption) child;
        }
        return null;
    }

    void setCaption(final TableCaption caption) {
        // Removing first means the new caption does not sit beside the one that getCaption would
        // otherwise keep returning; a null caption just removes the current one.
        removeCaption();
        // With no children vector yet, addChild creates it; otherwise the caption is inserted at
        // index 0 so it comes before everything else.
        if (caption != null && getChildren() == null)
            addChild(caption);
        else if (caption != null)
            getChildren().add(0, caption);
    }

    RowGroup getHeader() {
        final Vector childList = getChildren();
        int count = childList == null ? 0 : childList.size();
        for (int i = 0; i < count; i++) {
            final Object child = childList.get(i);
            // Header, footer and body are all RowGroup; only the tag tells them apart.
            if (child instanceof RowGroup && ((RowGroup) child).getTag() == ElementKind.TABLE_HEADER)
                return (RowGroup) child;
        }
        return null;
    }

    void setHeader(final RowGroup header) {
        removeHeader();
        if (header == null)
            return;

        if (getChildren() == null) {
            addChild(header);
            return;
        }
        final Vector childList = getChildren();
        int count = childList.size();
        // Defaults to the end, so a table whose children are all captions or column groups gets
        // the header appended. Example: [caption, colgroup, body] gives index 2, so the header
        // goes just before the body.
        int index = count;
        for (int i = 0; i < count; i++) {
            final Object child = childList.get(i);
            if (((Element) child).getTag() != ElementKind.CAPTION && ((Element) child).getTag() != ElementKind.COLGROUP) {
                index = i;
                break;
            }
        }
        childList.add(index, header);
    }

    RowGroup getFooter() {
        final Vector childList = getChildren();
        int count = childList == null ? 0 : childList.size();
        for (int i = 0; i < count; i++) {
            final Object child = childList.get(i);
            if (child instanceof RowGroup && ((RowGroup) child).getTag() == ElementKind.TABLE_FOOTER)
                return (RowGroup) child;
        }
        return null;
    }

    void setFooter(RowGroup footer) {
        removeFooter();
        if (footer == null)
            return;

        // The footer is appended, after any bodies already present.
        addChild(footer);
    }

    RowGroup getOrCreateHeader() {
        RowGroup header = getHeader();
        if (header != null)
            return header;
        // Created as implicit, so isReplaced reports that the table added it; it shares this
        // table's style object.
        header = new RowGroup(this, style, ElementKind.TABLE_HEADER, CssKeyword.tableHeaderGroup, getContext(), true);
        setHeader(header);
        return header;
    }

    void removeHeader() {
        RowGroup header = getHeader();
        if (header != null)
            removeChild(header);
    }

    RowGroup getOrCreateFooter() {
        RowGroup footer = getFooter();
        if (footer != null)
            return footer;
        footer = new RowGroup(this, style, ElementKind.TABLE_FOOTER, CssKeyword.tableFooterGroup, getContext(), true);
        setFooter(footer);
        return footer;
    }

    void removeFooter() {
        RowGroup footer = getFooter();
        if (footer != null)
            removeChild(footer);
    }

    RowGroup addRowGroup() {
        RowGroup group = new RowGroup(this, style, ElementKind.TABLE_BODY, CssKeyword.tableRowGroup, getContext(), true);
        // The new body group follows the last existing one; with none, lastRowGroupIndex is -1
        // and the group goes to index 0.
        int index = lastRowGroupIndex() + 1;
        // Example: children [caption, thead, tbody, tfoot] give a last body index of 2, so the new
        // group goes to index 3, ahead of the footer.
        getChildren().add(index, group);
        return group;
    }

    TableCaption getOrCreateCaption() {
        TableCaption caption = getCaption();
        if (caption != null)
            return caption;
        caption = new TableCaption(this, style, ElementKind.CAPTION, CssKeyword.tableCaption, getContext());
        setCaption(caption);
        return caption;
    }

    void removeCaption() {
        TableCaption caption = getCaption();
        if (caption != null)
            removeChild(caption);
    }

    int lastRowGroupIndex() {
        // Index of the last TABLE_BODY group, or -1 when there is none; header and footer groups
        // are ignored.
        int last = -1;
        final Vector childList = getChildren();
        int count = childList.size();
        for (int i = 0; i < count; i++) {
            final Object child = childList.get(i);
            if (child instanceof RowGroup && ((RowGroup) child).getTag() == ElementKind.TABLE_BODY)
                last = i;
        }
        return last;
    }




    private enum BorderStyle {
        NoBorders, SolidBorders, InsetBorders, SolidBordersColsOnly, SolidBordersRowsOnly
    }

    BorderStyle getBorderStyle() {
        // UnsetRules falls back to the frame flags: no border unless bordered, then solid or inset
        // by solidBorders. NONE and GROUPS give no borders here, and ROWS and COLS give solid
        // rules in one direction only.
        switch (rulesMode) {
            case UnsetRules:
                if (!bordered)
                    return BorderStyle.NoBorders;
                return solidBorders ? BorderStyle.SolidBorders : BorderStyle.InsetBorders;
            case NoneRules:
            case GroupsRules:
                return BorderStyle.NoBorders;
            case RowsRules:
                return BorderStyle.SolidBordersRowsOnly;
            case ColsRules:
                return BorderStyle.SolidBordersColsOnly;
            case AllRules:
                return BorderStyle.SolidBorders;
            default:
                return BorderStyle.NoBorders;
        }
    }

    /** The rows that stand directly in the table, outside row groups, in child order. */
    ArrayList<TableRow> getRows() {
        // Rows inside row groups are not included; a table with no children vector yields an empty
        // list.
        final ArrayList<TableRow> rows = new ArrayList<TableRow>();
        if (getChildren() != null)
            for (Element child : getChildren())
                if (child instanceof TableRow)
                    rows.add((TableRow) child);
        return rows;
    }

    ArrayList<RowGroup> getRowGroups() {
        final ArrayList<RowGroup> groups = new ArrayList<RowGroup>();
        final Vector childList = getChildren();
        final int count = childList.size();

        for (int i = 0; i < count; i++) {
            final Object child = childList.get(i);
            // Only body groups are collected, in child order; header and footer groups are left
            // out.
            if (child instanceof RowGroup) {
                Element element = (Element) child;
                if (element.getTag() == ElementKind.TABLE_BODY)
                    groups.add((RowGroup) element);
            }
        }

        return groups;
    }

    /**
     * Returns the value of the "rules" attribute.
     */
    String getRulesAttribute() {
        // Read through the style, which answers for the element it is bound to; getStyle binds it
        // to this table first.
        return getStyle().getAttribute("rules");
    }

    /**
     * Returns the value of the "summary" attribute.
     */
    String getSummaryAttribute() {
        return getStyle().getAttribute("summary");
    }

    public void finish() {
    }

    private enum RulesMode {
        UnsetRules, NoneRules, GroupsRules, RowsRules, ColsRules, AllRules
    }

}
