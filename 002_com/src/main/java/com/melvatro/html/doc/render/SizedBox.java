/*
 * Layout box that writes a given width and height into its element as text, reports getMaxHeight2
 * as its column index, ignores setOffset2, and has a baseline of 0.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;

import java.io.IOException;

public class SizedBox extends LayoutBox2 implements RenderBox {

    public String value;

    public SizedBox(Element element) {
        super(element);
    }

    @Override
    public void setSize(int width, int height) {
        // For example, 40 and 12 become "40" and "12".
        element.setText("" + width, "" + height);
    }

    @Override
    public int getColumnIndex() throws IOException {
        return super.getMaxHeight2();
    }

    @Override
    public void setOffset2(int offset) {
    }

    @Override
    public int getBaseline() {
        return 0;
    }
}
