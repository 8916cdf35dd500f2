/*
 * Converts a parsed SVG gradient into a Java2D paint and installs it on the given Graphics2D, so
 * later fills use the gradient. Stop colors and offsets are copied into arrays, and the offsets
 * are adjusted to be strictly increasing within 0 to 1, as the Java2D gradient paints require.
 * Coordinates flagged relative are scaled into the box that starts at x0, y0 and measures regww by
 * regwh. The linear flag chooses a linear or radial paint, and when the gradient is skipped the
 * current paint on g2d is left unchanged.
 */
package com.melvatro.svg.parser.paintutil;

import com.melvatro.svg.parser.SvgGradient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

public class GradientPainter {
    public static void paintGradient(SvgGradient paint, float x0, float y0, float regww, float regwh, Graphics2D g2d) {
        // Java2D multi-stop gradients need at least two stops, so with fewer the current paint
        // stays in place.
        if (paint.stopColors.size() < 2 || paint.stopOffsets.size() < 2) return;

        Color[] colors = new Color[paint.stopColors.size()];
        for(int i = 0; i < colors.length; i++) colors[i] = (Color)paint.stopColors.get(i);

        float[] fractions = new float[paint.stopOffsets.size()];
        for(int i = 0; i < fractions.length; i++) {
            Object offset = paint.stopOffsets.get(i);
            float prev = i > 0 ? fractions[i - 1] : 0f;

            if(offset != null) fractions[i] = ((Float)offset).floatValue();
            // A missing offset, or one not above its predecessor, becomes the next float after the
            // predecessor, capped at 1; a null first offset stays 0. For offsets 0, 0.5, 0.5 this
            // gives 0, 0.5 and the float just above 0.5.
            if(i > 0 && (offset == null || fractions[i] <= prev)) fractions[i] = Math.min(Math.nextUp(prev), 1f);
        }
        // The cap at 1 can leave equal values at the tail, so a backward pass moves each one just
        // below its successor: 0.2, 1, 1 becomes 0.2, the float just below 1, and 1.
        for(int i = fractions.length - 2; i >= 0; i--)
            if(fractions[i] >= fractions[i + 1]) fractions[i] = Math.nextDown(fractions[i + 1]);

        if(paint.linear) {
            // Relative values are fractions of the box: with x0 = 10, regww = 100 and x1 = 0.5,
            // the start x is 60.
            float x1 = paint.x1Relative ? x0 + paint.x1.floatValue() * regww : paint.x1.floatValue();
            float y1 = paint.y1Relative  ? y0 + paint.y1.floatValue()  * regwh : paint.y1.floatValue();
            float x2 = paint.x2Relative ? x0 + paint.x2.floatValue() * regww : paint.x2.floatValue();
            float y2 = paint.y2Relative  ? y0 + paint.y2.floatValue()  * regwh : paint.y2.floatValue();
            LinearGradientPaint javaPaint = null;

            // Only the longer constructor accepts a transform, and it also needs an explicit color
            // space; SRGB matches the default of the short form.
            if(paint.gradientTransform != null) {
                Point2D.Float cp1 = new Point2D.Float(x1, y1);
                Point2D.Float cp2 = new Point2D.Float(x2, y2);

                javaPaint = new LinearGradientPaint(
                        cp1, cp2,
                        fractions,
                        colors, MultipleGradientPaint.CycleMethod.NO_CYCLE,
                        MultipleGradientPaint.ColorSpaceType.SRGB,
                        paint.gradientTransform
                );
            } else
                javaPaint = new LinearGradientPaint(
                        x1, y1,
                        x2, y2,
                        fractions,
                        colors, MultipleGradientPaint.CycleMethod.NO_CYCLE
                );

            g2d.setPaint(javaPaint);
        }
        else {
            float cx = paint.cxRelative ? x0 + paint.cx.floatValue() * regww : paint.cx.floatValue();
            float cy = paint.cyRelative ? y0 + paint.cy.floatValue() * regwh : paint.cy.floatValue();
            float fx = paint.fxRelative ? x0 + paint.fx.floatValue() * regww : paint.fx.floatValue();
            float fy = paint.fyRelative ? y0 + paint.fy.floatValue() * regwh : paint.fy.floatValue();
            // A relative radius is scaled by the box width only, never by the height.
            float rr = paint.rRelative ? paint.r.floatValue() * regww : paint.r.floatValue();

            // A radial paint cannot be built from a non-positive radius, so the gradient is
            // skipped.
            if(rr <= 0f) return;

            RadialGradientPaint javaPaint = null;

            if(paint.gradientTransform != null) {
                Point2D.Float cp1 = new Point2D.Float(cx, cy);
                Point2D.Float cp2 = new Point2D.Float(fx, fy);

                javaPaint = new RadialGradientPaint(
                        cp1, rr, cp2,
                        fractions,
                        colors, MultipleGradientPaint.CycleMethod.NO_CYCLE,
                        MultipleGradientPaint.ColorSpaceType.SRGB,
                        paint.gradientTransform
                );
            } else javaPaint = new RadialGradientPaint(
                    cx, cy, rr,
                    fx, fy,
                    fractions,
                    colors, MultipleGradientPaint.CycleMethod.NO_CYCLE
            );

            g2d.setPaint(javaPaint);
        }
    }
}
