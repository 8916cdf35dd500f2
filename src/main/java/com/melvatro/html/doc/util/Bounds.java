/*
 * Mutable rectangle with public float fields for position and size; the empty constructor leaves
 * all four at zero.
 */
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

		public Bounds (float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
