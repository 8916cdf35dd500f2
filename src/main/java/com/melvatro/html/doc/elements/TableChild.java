package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

public class TableChild extends BoxElement {
    /**
     * True for groups the table creates itself, such as those from getOrCreateHeader and
     * addRowGroup.
     */
    private boolean implicit;

    protected TableChild(ContainerElement parent, CssStyle documentStyle, HtmlElement tag,
                         CssKeyword display, DocumentContext context, boolean implicit) {
        super(parent, documentStyle, tag, display, context);
        this.implicit = implicit;
    }

    /**
     * Starts from the parent, so a table gets the table enclosing it; null when there is none.
     */
    protected final TableElement getTable() {
        ElementNode node = getParent();
        while (node != null) {
            if (node instanceof TableElement)
                return (TableElement) node;
            node = node.getParent();
        }
        return null;
    }

    /**
     * @return true when the object was implicitly added to the table.
     */
    @Override
    public boolean isReplaced() {
        return implicit;
    }
}
