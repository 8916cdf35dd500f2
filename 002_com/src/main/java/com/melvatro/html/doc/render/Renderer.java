package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;

import java.io.IOException;

/**
 * Contract for layout nodes: measuring, sizing and content queries used while breaking content
 * into lines and pages.
 */
public interface Renderer
{
	int measure(LayoutState state) throws IOException;

	float getHeight2() throws IOException;

	float getContentWidth() throws IOException;

	int getColumnCount() throws IOException;

	int getMaxHeight2() throws IOException;

	void setWidth(float width);

	float getMinWidth();

	void append2(Row row);

	StringBuilder describe(int indent, int elIndent) throws IOException;

	boolean isEmpty();

	char getFirstChar();

	char getLastChar();

	Element getElement();

	boolean isNewPage();
}
