/*
 * Checks whether a table row sits directly inside a table body group.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.parser.ElementKind;

public class ElementTests {

    static boolean isInTableBody(TableRow container, CssKeyword display) {
        return container.getParent().getTag() == ElementKind.TABLE_BODY;
    }

}
