/*
 * Holds one SVG gradient's geometry, linear or radial, with a percent flag for each coordinate,
 * plus its stops, links and optional transform. merge derives a new Gradient from this one and a
 * gradient that refers to it.
 */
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
	 * The id, geometry and percent flags come from next, and href becomes this id. Stops and links
	 * are the same list objects as this gradient's, so later changes to them show in both. The
	 * transform is this one's, or next's when this has none, or else this concatenated with next,
	 * so next's transform acts on points first.
	 */
	public Gradient merge(Gradient next)
	{
		Gradient merged = new Gradient();
		merged.id = next.id;
		merged.href = this.id;
		merged.linear = next.linear;
		merged.x1 = next.x1;
		merged.y1 = next.y1;
		merged.x2 = next.x2;
		merged.y2 = next.y2;
		merged.cx = next.cx;
		merged.cy = next.cy;
		merged.fx = next.fx;
		merged.fy = next.fy;
		merged.r = next.r;
		merged.x1Percent = next.x1Percent;
		merged.y1Percent = next.y1Percent;
		merged.x2Percent = next.x2Percent;
		merged.y2Percent = next.y2Percent;
		merged.cxPercent = next.cxPercent;
		merged.cyPercent = next.cyPercent;
		merged.rPercent = next.rPercent;
		merged.fxPercent = next.fxPercent;
		merged.fyPercent = next.fyPercent;
		merged.stops = this.stops;
		merged.links = this.links;
		merged.transform = this.transform;
		if (next.transform != null)
		{
			if (this.transform == null)
			{
				merged.transform = next.transform;
			}
			else
			{
				AffineTransform combined = new AffineTransform(this.transform);
				combined.concatenate(next.transform);
				merged.transform = combined;
			}
		}
		return merged;
	}

}
