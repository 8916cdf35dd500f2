package com.melvatro.svg.parser;

import java.awt.geom.AffineTransform;

public class TransformParser
{
	/**
	 * Turns an SVG transform list into one AffineTransform. Functions are read left to right and
	 * each is concatenated onto the running result, so the rightmost function acts on points
	 * first. Each function's arguments are the text between its name and the first ')', read
	 * through FloatList.parse. An unknown name or too few arguments adds nothing, but scanning
	 * still moves past that ')'. Null input gives the identity.
	 */
	public static AffineTransform parse(String text)
	{
		AffineTransform at = new AffineTransform();

		if (text == null)
		{
			return at;
		}
		while (true)
		{
			String trimmedText = text.trim();
			int idx = trimmedText.indexOf(')');
			if (idx < 0)
				break;

			if (trimmedText.startsWith("matrix("))
			{
				FloatList args = FloatList.parse(trimmedText.substring("matrix(".length(), idx));
				// Exactly six numbers are needed. AffineTransform's float array order m00, m10,
				// m01, m11, m02, m12 matches the SVG order a, b, c, d, e, f.
				if (args.list.size() == 6)
				{
					float[] arr = new float[6];
					arr[0] = args.values[0];
					arr[1] = args.values[1];
					arr[2] = args.values[2];
					arr[3] = args.values[3];
					arr[4] = args.values[4];
					arr[5] = args.values[5];
					AffineTransform mAT = new AffineTransform(arr);
					at.concatenate(mAT);
				}

			}
			else if (trimmedText.startsWith("translate("))
			{
				FloatList args = FloatList.parse(trimmedText.substring("translate(".length(), idx));
				if (args.list.size() > 0)
				{
					float translateX = args.values[0];
					// A translate with one argument leaves y at 0.
					float translateY = 0;
					if (args.list.size() > 1)
					{
						translateY = args.values[1];
					}
					AffineTransform mAT = new AffineTransform();
					mAT.setToTranslation(translateX, translateY);
					at.concatenate(mAT);
				}

			}
			else if (trimmedText.startsWith("scale("))
			{
				FloatList args = FloatList.parse(trimmedText.substring("scale(".length(), idx));
				if (args.list.size() > 0)
				{
					float scaleX = args.values[0];
					// A scale with one argument scales y by the same factor as x.
					float scaleY = scaleX;
					if (args.list.size() > 1)
					{
						scaleY = args.values[1];
					}
					AffineTransform mAT = new AffineTransform();
					mAT.setToScale(scaleX, scaleY);
					at.concatenate(mAT);
				}

			}
			else if (trimmedText.startsWith("skewX("))
			{
				FloatList args = FloatList.parse(trimmedText.substring("skewX(".length(), idx));
				if (args.list.size() > 0)
				{
					// Skew angles are in degrees; their tangent is the shear factor, so skewX(45)
					// adds y to x.
					float radians = (float) Math.toRadians(args.values[0]);
					AffineTransform mAT = new AffineTransform();
					mAT.setToShear((float) Math.tan(radians), 0d);
					at.concatenate(mAT);
				}

			}
			else if (trimmedText.startsWith("skewY("))
			{
				FloatList args = FloatList.parse(trimmedText.substring("skewY(".length(), idx));
				if (args.list.size() > 0)
				{
					float radians = (float) Math.toRadians(args.values[0]);
					AffineTransform mAT = new AffineTransform();
					mAT.setToShear(0d, (float) Math.tan(radians));
					at.concatenate(mAT);
				}

			}
			else if (trimmedText.startsWith("rotate("))
			{
				FloatList args = FloatList.parse(trimmedText.substring("rotate(".length(), idx));
				if (args.list.size() > 0)
				{
					float radians = (float) Math.toRadians(args.values[0]);
					float dx = 0;
					float dy = 0;
					// The rotation center is used only when at least three numbers are given, and
					// a center of (0,0) is treated the same as none.
					if (args.list.size() > 2)
					{
						dx = args.values[1];
						dy = args.values[2];
					}
					if ((dx == 0) && (dy == 0))
					{
						AffineTransform mAT = new AffineTransform();
						mAT.setToRotation(radians);
						at.concatenate(mAT);
					}
					else
					{
						AffineTransform mAT = new AffineTransform();
						mAT.setToTranslation(dx, dy);
						AffineTransform mAT2 = new AffineTransform();
						mAT2.setToRotation(radians);
						AffineTransform mAT3 = new AffineTransform();
						mAT3.setToTranslation(-dx, -dy);
						// The point is shifted so the center sits at the origin, rotated, then
						// shifted back. rotate(90, 10, 0) leaves (10,0) where it is.
						mAT.concatenate(mAT2);
						mAT.concatenate(mAT3);
						at.concatenate(mAT);
					}
				}

			}
			// Continues with the text after this ')', dropping one comma separator.
			text = trimmedText.substring(idx + 1).trim();
			if ("".equals(text))
				break;
			if (text.startsWith(","))
			{
				text = text.substring(1).trim();
			}
			idx = text.indexOf(')');
			if (idx < 0)
				break;
		}

		return at;
	}
}
