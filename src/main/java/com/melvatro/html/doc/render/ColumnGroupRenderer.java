/*
 * Holds the column boxes of one table column group. Its span is read from the element's span style
 * and defaults to 1. appendChild keeps only ColumnBox children, links each one back to this group,
 * and marks the parent TableBox for relayout. The group therefore needs a TableBox parent before
 * any column is appended.
 */
package com.melvatro.html.doc.render;

import java.util.ArrayList;

public class ColumnGroupRenderer extends RenderBox2 {
    ArrayList<ColumnBox> children;
    public int span = 1;

    public ColumnGroupRenderer() {
        this(null);
    }

    public ColumnGroupRenderer(com.melvatro.html.doc.elements.Element elem) {
        super((com.melvatro.html.doc.elements.DocElement) elem);
        if (elem != null) {
            span = elem.getStyle().getInt("span", 1);
        }
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // Null children and children whose element has display none are dropped and null is
        // returned.
        if (child == null || child.element != null && child.element.getDisplay() == com.melvatro.css.CssKeyword.none) return null;

        if (child instanceof ColumnBox) {
            if (children == null) {
                children = new ArrayList<ColumnBox>();
            }
            children.add((ColumnBox) child);
            // getRenderer casts the parent to TableBox, so this fails unless the group already has
            // a TableBox parent.
            getRenderer().needsRelayout = true;
            getRenderer().setRebuild(false);
            child.setParent(this);

            return child;
        }

        // Any child other than a ColumnBox is neither stored nor parented.
        return null;
    }

    public TableBox getRenderer() {
        return (TableBox) getParent();
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public int getColumnBoxCount() {
        return getChildCount();
    }

    public ColumnBox getFirstChild() {
        if (children == null || children.size() == 0) return null;
        return children.get(0);
    }

    @Override
    public StringBuilder toTreeString(int flags, int depth) {
        StringBuilder indent = indent(depth);
        StringBuilder sb = new StringBuilder(indent);
        sb.append("<")
                .append(element == null ? "anonymous" : (Object) element.getTag())
                .append(">\n");

        if (children != null) {
            for (ColumnBox child : children) {
                sb.append(child.toTreeString(flags, depth + 1));
            }
        }

        return sb;
    }
}
