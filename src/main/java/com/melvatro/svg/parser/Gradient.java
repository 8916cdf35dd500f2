package com.melvatro.svg.parser;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public class Gradient
{
	String id;
	String href;
	public boolean linear;
	public Float x1;
	public Float y1;
	public Float x2;
	public Float y2;
	public Float cx;
	public Float cy;
	public Float r;
	public Float fx;
	public Float fy;
	public boolean x1Percent;
	public boolean y1Percent;
	public boolean x2Percent;
	public boolean y2Percent;
	public boolean cxPercent;
	public boolean cyPercent;
	public boolean rPercent;
	public boolean fxPercent;
	public boolean fyPercent;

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
		m.linear = next.linear;
		m.x1 = next.x1;
		m.y1 = next.y1;
		m.x2 = next.x2;
		m.y2 = next.y2;
		m.cx = next.cx;
		m.cy = next.cy;
		m.fx = next.fx;
		m.fy = next.fy;
		m.r = next.r;
		m.x1Percent = next.x1Percent;
		m.y1Percent = next.y1Percent;
		m.x2Percent = next.x2Percent;
		m.y2Percent = next.y2Percent;
		m.cxPercent = next.cxPercent;
		m.cyPercent = next.cyPercent;
		m.rPercent = next.rPercent;
		m.fxPercent = next.fxPercent;
		m.fyPercent = next.fyPercent;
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
