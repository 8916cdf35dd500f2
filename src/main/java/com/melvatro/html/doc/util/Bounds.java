package com.melvatro.html.doc.util;

public class Bounds { 
		public float x; 
		public float y; 
		public float width; 
		public float height;

		/**
		 * An empty rectangle at the origin, filled in field by field.
		 */
		public Bounds () {
		}

		/**
		 * Parameters map in order to x, y, width and height.
		 */
		public Bounds (float dx, float dy, float vw, float vh) {
			x = dx;
			y = dy;
			width = vw;
			height = vh;
		}
	}
