package com.melvatro.svg.parser;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public class Gradient
{
	String id;
	String href;
	public boolean userSpace;
	public Float x1;
	public Float y1;
	public Float x2;
	public Float y2;
	public Float cx;
	public Float cy;
	public Float r;
	public Float fx;
	public Float fy;
	public boolean hasX1;
	public boolean hasY1;
	public boolean hasX2;
	public boolean hasY2;
	public boolean hasCx;
	public boolean hasCy;
	public boolean hasR;
	public boolean hasFx;
	public boolean hasFy;

	public ArrayList stops = new ArrayList();
	public ArrayList links = new ArrayList();
	public AffineTransform transform = null;

	/**
	 * Builds a gradient whose geometry comes from next, and whose stops, links and base transform
	 * come from this. The stops and links lists are shared with this, not copied.
	 */
	public Gradient merge(Gradient next)
	{
		Gradient m = new Gradient();
		m.id = next.id;
		m.href = this.id;
		m.userSpace = next.userSpace;
		m.x1 = next.x1;
		m.y1 = next.y1;
		m.x2 = next.x2;
		m.y2 = next.y2;
		m.cx = next.cx;
		m.cy = next.cy;
		m.fx = next.fx;
		m.fy = next.fy;
		m.r = next.r;
		m.hasX1 = next.hasX1;
		m.hasY1 = next.hasY1;
		m.hasX2 = next.hasX2;
		m.hasY2 = next.hasY2;
		m.hasCx = next.hasCx;
		m.hasCy = next.hasCy;
		m.hasR = next.hasR;
		m.hasFx = next.hasFx;
		m.hasFy = next.hasFy;
		m.stops = this.stops;
		m.links = this.links;
		m.transform = this.transform;
		if (next.transform != null)
		{
			if (this.transform == null)
			{
				m.transform = next.transform;
			}
			else
			{
				// The transform of this is applied on the left, and next's transform is
				// concatenated after it.
				AffineTransform m2 = new AffineTransform(this.transform);
				m2.concatenate(next.transform);
				m.transform = m2;
			}
		}
		return m;
	}

}
