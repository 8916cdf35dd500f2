/*
 * Converts SVG path data into a Java2D GeneralPath with even-odd winding. parse walks the string
 * through a PathTokenizer and keeps a current point, the start of the subpath, and reflected
 * control points for the smooth cubic and quadratic commands. It appends moveto, line, quadratic
 * and cubic segments directly. For elliptical arcs it calls arcTo, which converts endpoint form to
 * center form and copies the segments of a rotated Arc2D into the path.
 */
package com.melvatro.svg.parser;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class PathParser
{
	// segment types, same values as in PathIterator
	public static final int MOVETO = 0;
	public static final int LINETO = 1;
	public static final int QUADTO = 2;
	public static final int CURVETO = 3;

	/**
	 * A null string gives an empty path. Unknown command letters advance the tokenizer but append
	 * nothing.
	 */
	public static GeneralPath parse(String d)
	{
		GeneralPath   path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		if (d == null)return path;
		char      command;
		float    curveX = 0;
		float    curveY = 0;
		boolean     curve; // curve commands: sS cC qQ tT
		float  quadpointX = 0; // point for Q/q T/t
		float  quadpointY = 0;
		boolean quadpoint = false;
		float    initialX = 0,    initialY = 0; // start    of subpath
		float    currentX = 0,    currentY = 0; // end of last path command
		int length=d.length();
		PathTokenizer in=new PathTokenizer(d, 0);
		char lastPathCommand=0;
		// cnt is never reset, so stalls are counted over the whole string, and parsing returns the
		// partial path on the third pass where the tokenizer position did not move. The first pass
		// counts as one when the data starts at index 0.
		int cnt, pos=0; cnt=2; // loop prevention
		//
		in.skipWsp();
		while(in.pos< length){
			if(pos==in.pos){
				cnt--;
				if(cnt<0) return path;
			}
			else{
				pos=in.pos;
			}
			command=d.charAt(in.pos);
			switch (command)
			{
				case '+':
				case '-':
				case '1': case '2': case '3': case '4': case '5':
                case '0': case '6': case '7': case '8': case '9':
				case '.':
					// A number with no command letter repeats the last command without advancing.
					// After 'M' or 'm', subtracting one gives 'L' or 'l', so "M 10 10 20 20" moves
					// to (10,10) and then draws a line to (20,20).
					if( lastPathCommand=='m'||
						lastPathCommand=='M') command=(char)(lastPathCommand-1); // implicitly repeated moveto, lineto
					else
					if( lastPathCommand=='z'&&
						lastPathCommand=='Z')
					{
						in.advance();
						lastPathCommand=command;
					}
					else command=lastPathCommand;           // implicitly repeated command
					break;
				default:
					// Steps past the command letter and remembers it for implicit repeats.
					in.advance();
					lastPathCommand=command;
			}
			//
			curve=false;
			switch (command)
			{
				case 'M':
				case 'm':
					{
						quadpoint = false;
						float pointX  = in.nextFloat();
						float pointY  = in.nextFloat();
						if (command == 'm')
						{
							// A relative moveto adds its offset both to the subpath start and to
							// the current point.
							initialX += pointX;
							initialY += pointY;
							currentX += pointX;
							currentY += pointY;
							path.moveTo(currentX,currentY);
						}
						else
						{
							initialX  = pointX;
							initialY  = pointY;
							currentX  = pointX;
							currentY  = pointY;
							path.moveTo(currentX,currentY);
						}
					}
					break;
				case 'z':
				case 'Z':
					quadpoint = false;
					path.closePath();
					// The explicit moveTo after closePath makes the next command start from the
					// subpath's first point.
					path.moveTo(initialX,initialY);
					currentX = initialX;
					currentY = initialY;
					curveX    = initialX;
					curveY    = initialY;
					curve     = true;
					break;
				case 'L':
				case 'l':
					{
						quadpoint = false;
						float pointX  = in.nextFloat();
						float pointY  = in.nextFloat();
						if (command == 'l')
						{
							currentX += pointX;
							currentY += pointY;
							path.lineTo(currentX,currentY);
						}
						else
						{
							currentX = pointX;
							currentY = pointY;
							path.lineTo(currentX,currentY);
						}
					}
					break;
				case 'H':
				case 'h':
					{
						quadpoint = false;
						float pointX   = in.nextFloat();
						if (command == 'h')
						{
							currentX += pointX;
							path.lineTo(currentX,currentY);
						}
						else
						{
							currentX = pointX;
							path.lineTo(currentX,currentY);
						}
					}
					break;
				case 'V':
				case 'v':
					{
						quadpoint = false;
						float pointY   = in.nextFloat();
						if (command == 'v')
						{
							currentY += pointY;
							path.lineTo(currentX,currentY);
						}
						else
						{
							currentY = pointY;
							path.lineTo(currentX,currentY);
						}
					}
					break;
				case 'C':
				case 'c':
					{
						quadpoint = false;
						curve = true;
						float point1X  = in.nextFloat();
						float point1Y  = in.nextFloat();
						float point2X  = in.nextFloat();
						float point2Y  = in.nextFloat();
						float point3X  = in.nextFloat();
						float point3Y  = in.nextFloat();
						// Relative offsets are taken from the current point before this command,
						// for all three points.
						if (command == 'c')
						{
							point1X += currentX;
							point2X += currentX;
							point3X += currentX;
							point1Y += currentY;
							point2Y += currentY;
							point3Y += currentY;
						}
						path.curveTo(point1X,point1Y,point2X,point2Y,point3X,point3Y);
						// The second control point is kept so that a following S can reflect it.
						curveX = point2X;
						curveY = point2Y;
						currentX = point3X;
						currentY = point3Y;
					}
					break;
				case 'S':
				case 's':
					{
						quadpoint = false;
						curve = true;
						float point1X  = in.nextFloat();
						float point1Y  = in.nextFloat();
						float point2X  = in.nextFloat();
						float point2Y  = in.nextFloat();
						if (command == 's')
						{
							point1X += currentX;
							point2X += currentX;
							point1Y += currentY;
							point2Y += currentY;
						}
						// The first control point mirrors the previous second control point
						// through the current point. With current (10,0) and previous control
						// (5,0) it is (15,0). After a non-curve command it equals the current
						// point.
						path.curveTo(2 * currentX - curveX, 2 * currentY - curveY,
									 point1X, point1Y, point2X, point2Y);
						curveX = point1X;
						curveY = point1Y;
						currentX = point2X;
						currentY = point2Y;
					}
					break;
				case 'T':
				case 't':
					{
						curve = true;
						float point1X = in.nextFloat();
						float point1Y = in.nextFloat();
						if (command == 't')
						{
							point1X += currentX;
							point1Y += currentY;
						}
						// The control point is the reflection stored by an earlier Q or T. Without
						// one it is the current point, which makes the segment a straight line.
						if(quadpoint)
						{
							path.quadTo(quadpointX,quadpointY,point1X,point1Y);
							// The next reflection mirrors this control point through the end
							// point: control (5,5) and end (10,0) give (15,-5).
							quadpointX = point1X + (point1X - quadpointX);
							quadpointY = point1Y + (point1Y - quadpointY);
						}
						else
						{
							path.quadTo(currentX,currentY,point1X,point1Y);
							quadpointX = point1X + (point1X - currentX);
							quadpointY = point1Y + (point1Y - currentY);
							quadpoint = true;
						}
						curveX = point1X;
						curveY = point1Y;
						currentX = point1X;
						currentY = point1Y;
					}
					break;
				case 'Q':
				case 'q':
				    curve = true;
				    float point1X = in.nextFloat();
				    float point1Y = in.nextFloat();
					float point2X = in.nextFloat();
					float point2Y = in.nextFloat();
				    if (command == 'q')
				    {
					    point1X += currentX;
					    point2X += currentX;
					    point1Y += currentY;
					    point2Y += currentY;
				    }
				    path.quadTo(point1X,point1Y,point2X,point2Y);
				    // Stores the control point mirrored through the end point, for a following T.
				    quadpointX = point2X + (point2X - point1X);
				    quadpointY = point2Y + (point2Y - point1Y);
				    quadpoint = true;
				    curveX = point2X;
				    curveY = point2Y;
				    currentX = point2X;
				    currentY = point2Y;
				    break;
				case 'A':
				case 'a':
					quadpoint=false;
					{
						float radiusX = in.nextFloat();
						float radiusY = in.nextFloat();
						float xAxisRotation = in.nextFloat();
						// The flags are read as numbers, and any nonzero value is true.
						boolean largeArc = 0 != in.nextFloat();
						boolean sweep = 0 != in.nextFloat();
						float endX = in.nextFloat();
						float endY = in.nextFloat();
						// For a relative arc only the end point is offset; the radii and the
						// rotation stay absolute.
						if (command == 'a')
						{
							endX += currentX;
							endY += currentY;
						}
						arcTo(path, currentX, currentY, radiusX, radiusY, xAxisRotation, largeArc, sweep, endX, endY);
						// The current point moves to the end point even when arcTo draws nothing
						// for identical endpoints.
						currentX = endX;
						currentY = endY;
					}
					break;
			}
			if (!curve)
			{
				curveX = currentX;
				curveY = currentY;
			}
			// Skips whitespace before the next command is read.
			in.skipWsp();
		}
		return path;
	}

	/**
	 * Appends an elliptical arc from (x1,y1) to (x2,y2) to a path already positioned at (x1,y1).
	 * The angle is in degrees. The arc's start point is not emitted again.
	 */
	public static void arcTo(GeneralPath path, double x1, double y1, double rx, double ry, double angle,
	                               boolean largeArcFlag, boolean sweepFlag, double x2, double y2)
	{
		// A zero radius makes the arc a straight line to the end point.
		if ((rx == 0) || (ry == 0))
		{
			path.lineTo((float) x2, (float) y2);
			return;
		}

		// Identical endpoints append nothing, not even a line.
		if ((x1 == x2) && (y1 == y2)) return;

		// Half the chord is rotated by minus the axis angle into the ellipse's own frame, giving
		// (x1_, y1_).
		double dx2 = (x1 - x2) / 2.0;
		double dy2 = (y1 - y2) / 2.0;

		double a = Math.toRadians(angle);
		double cosAngle = Math.cos(a);
		double sinAngle = Math.sin(a);

		double x1_ = cosAngle * dx2 + sinAngle * dy2;
		double y1_ = -sinAngle * dx2 + cosAngle * dy2;

		rx = Math.abs(rx);
		ry = Math.abs(ry);

		double rx_sq = rx * rx;
		double ry_sq = ry * ry;
		double x1_sq = x1_ * x1_;
		double y1_sq = y1_ * y1_;

		// Adjust radii
		double radiiCheck = x1_sq / rx_sq + y1_sq / ry_sq;
		// A value above 1 means the ellipse cannot reach both points, so both radii are scaled by
		// its square root until it just fits. With rx = ry = 1 and a chord from (0,0) to (4,0),
		// the check is 4, both radii become 2, and sq then comes out at 0, which puts the center
		// at the chord midpoint.
		if (radiiCheck > 1)
		{
			rx = Math.sqrt(radiiCheck) * rx;
			ry = Math.sqrt(radiiCheck) * ry;
			rx_sq = rx * rx;
			ry_sq = ry * ry;
		}

		// Of the two possible centers, the negative root is used when the large-arc and sweep
		// flags are equal.
		double sign = (largeArcFlag == sweepFlag) ? -1 : 1;
		double sq = ((rx_sq * ry_sq) - (rx_sq * y1_sq) - (ry_sq * x1_sq)) /
				((rx_sq * y1_sq) + (ry_sq * x1_sq));
		// Rounding can make sq slightly negative when the radii were just scaled up; it is clamped
		// so sqrt does not return NaN.
		sq = (sq < 0) ? 0 : sq;
		double coef = (sign * Math.sqrt(sq));
		double cx_ = coef * ((rx * y1_) / ry);
		double cy_ = coef * -((ry * x1_) / rx);

		double sx2 = (x1 + x2) / 2.0;
		double sy2 = (y1 + y2) / 2.0;
		// The center is rotated back out of the ellipse frame and shifted to the chord midpoint.
		double cx = sx2 + (cosAngle * cx_ - sinAngle * cy_);
		double cy = sy2 + (sinAngle * cx_ + cosAngle * cy_);

		double ux = (x1_ - cx_) / rx;
		double uy = (y1_ - cy_) / ry;
		double vx = (-x1_ - cx_) / rx;
		double vy = (-y1_ - cy_) / ry;
		double n = Math.sqrt((ux * ux) + (uy * uy));
		double p = ux;
		sign = (uy < 0) ? -1.0 : 1.0;
		// The start angle is the angle of the normalized start vector u from the x axis. acos
		// gives 0 to 180 degrees, and the sign of uy picks the half plane.
		double startAngleDeg = Math.toDegrees(sign * Math.acos(p / n));

		n = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
		p = ux * vx + uy * vy;
		sign = (ux * vy - uy * vx < 0) ? -1.0 : 1.0;
		// The sweep is the angle between u and the end vector v, signed by their cross product.
		double sweepAngleDeg = Math.toDegrees(sign * Math.acos(p / n));
        // The sweep is made to match the sweep flag: a false flag needs a negative sweep, a true
        // flag a positive one. For example, -90 with the flag set becomes 270.
        if( !sweepFlag && sweepAngleDeg > 0) sweepAngleDeg -= 360.;
        else if (sweepFlag && sweepAngleDeg < 0) sweepAngleDeg += 360.;
		// The arc is built axis-aligned around the center. Both angles are negated because Arc2D
		// counts positive angles the other way from the y-down angles computed above, and the %
		// 360 keeps them inside one turn.
		Arc2D.Double arc = new Arc2D.Double(cx - rx, cy - ry, (2 * rx), (2 * ry), -(startAngleDeg%360.), -(sweepAngleDeg%360.), Arc2D.OPEN);

		// transform and add points to list
		PathIterator pi = arc.getPathIterator(AffineTransform.getRotateInstance(a, arc.getCenterX(), arc.getCenterY()));
		double[] coords = new double[6];

		// Discard the MOVETO segment
		pi.next();

		while (!pi.isDone())
		{
			int type = pi.currentSegment(coords);
			switch (type)
			{
				case PathIterator.SEG_MOVETO:
					break;
				case PathIterator.SEG_LINETO:
					path.lineTo((float) coords[0], (float) coords[1]);
					break;
				case PathIterator.SEG_QUADTO:
					path.quadTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
					break;
				case PathIterator.SEG_CUBICTO:
					path.curveTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
					break;
			}
			pi.next();
		}
	}
}
