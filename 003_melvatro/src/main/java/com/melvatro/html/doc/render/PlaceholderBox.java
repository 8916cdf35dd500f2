/*
 * A box that writes its position into its element as an attribute, named by x with y as its value,
 * and reports its outer height as its level.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;

public class PlaceholderBox extends BoxRender implements Renderable {

	public String text;
	
	public PlaceholderBox(final Element element) {
		super(element);
	}

	@Override
	public void setPosition(final int x, final int y) {
		element.setAttribute(x + "", y + "");
	}
	@Override
	public int getLevel() {
		return super.getOuterHeight();
	}


}
