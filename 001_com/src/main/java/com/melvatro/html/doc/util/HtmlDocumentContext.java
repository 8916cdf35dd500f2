package com.melvatro.html.doc.util;

public class HtmlDocumentContext { 
		public float x; 
		public float y; 
		public float width; 
		public float height;

		/**
		 * Parameters map in order to x, y, width and height.
		 */
		public HtmlDocumentContext (float dx, float dy, float vw, float vh) {
			x = dx;
			y = dy;
			width = vw;
			height = vh;
		}
	}
