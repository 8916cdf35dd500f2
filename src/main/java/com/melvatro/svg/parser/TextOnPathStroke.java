/*
 * Lays a string's glyph outlines along the outline of any shape, as a Stroke whose stroked shape
 * is the text itself. createStrokedShape turns the text into a GlyphVector and flattens the input
 * path into straight segments. It optionally passes over startOffset of path length, then walks
 * the segments, centring each glyph on the path and rotating it to the segment's direction.
 * getPathLength measures the same flattened path and supplies the scale used when stretch is set.
 * The single AffineTransform field is working state, rewritten for every glyph.
 */
package com.melvatro.svg.parser;

import com.melvatro.fonts.CachedFontMetrics;

import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

public class TextOnPathStroke implements Stroke {
    private String text;
    private FontMetrics fontMetrics;
    private boolean stretch;
    /**
     * Set with setToTranslation before each glyph and then built up, so every createStrokedShape
     * call overwrites whatever it held.
     */
    private final AffineTransform transform;
    float startOffset;
    /**
     * Subtracted from each glyph's y position, which moves every glyph by this amount along the
     * rotated y axis relative to the path.
     */
    float baseline;
    /**
     * Flatness limit for FlatteningPathIterator: flattened segments stray at most this far from
     * the curves, and both placement and getPathLength use the same limit.
     */
    private static final float EPSILON = 1.0E-4f;

    /**
     * Plain placement: startOffset and baseline remain 0, so glyphs start at the beginning of each
     * subpath on the path line.
     */
    public TextOnPathStroke(final String text, final FontMetrics fontMetrics, final boolean stretch) {
        this(text, fontMetrics, stretch, false, false);
    }

    /**
     * The last two flags are not stored, and startOffset and baseline stay 0.
     */
    public TextOnPathStroke(final String text, final FontMetrics fontMetrics, final boolean stretch, final boolean ignored1, final boolean ignored2) {
        this.transform = new AffineTransform();
        this.text = text;
        this.fontMetrics = fontMetrics;
        this.stretch = stretch;
    }

    public TextOnPathStroke(final String text, final FontMetrics fontMetrics, final boolean stretch, final float startOffset, final float baseline) {
        this.transform = new AffineTransform();
        this.text = text;
        this.fontMetrics = fontMetrics;
        this.stretch = stretch;
        this.startOffset = startOffset;
        this.baseline = baseline;
    }

    @Override
    public Shape createStrokedShape(final Shape p) {
        // Identity transform with antialiasing and fractional metrics, so glyph advances keep
        // fractional widths instead of being rounded.
        final FontRenderContext frc = new FontRenderContext(null, true, true);
        GlyphVector gv;
        // For CachedFontMetrics the glyphs come from the font of the wrapped font info's metrics
        // rather than from the wrapper's own getFont.
        if (this.fontMetrics instanceof CachedFontMetrics) {
            gv = ((CachedFontMetrics) this.fontMetrics).getFontInfo().fontMetrics.getFont().createGlyphVector(frc, this.text);
        } else {
            gv = this.fontMetrics.getFont().createGlyphVector(frc, this.text);
        }
        final GeneralPath result = new GeneralPath();
        // FlatteningPathIterator yields only MOVETO, LINETO and CLOSE segments, which is why both
        // loops handle just these three.
        final PathIterator it = new FlatteningPathIterator(p.getPathIterator(null), EPSILON);
        float[] points = new float[6];
        float moveX = 0.0f;
        float moveY = 0.0f;
        float lastX = 0.0f;
        float lastY = 0.0f;
        int currentChar = 0;
        // Distance from the current segment's start point (lastX, lastY) to where the next glyph
        // centre goes; it may exceed the segment length and is then carried into the following
        // segment.
        float offset = 0.0f;
        final int numChars = gv.getNumGlyphs();
        // Empty text gives an empty path before the path is measured or walked.
        if (numChars == 0) {
            return result;
        }
        float scale = 1.0f;
        // Example: path length 200 and logical text width 100 give scale 2, so the gaps between
        // glyph centres double while the outlines keep their size.
        if (this.stretch) {
            final float pathLength = getPathLength(p);
            scale = pathLength / (float) gv.getLogicalBounds().getWidth();
        }
        float nextAdvance = 0.0f;
        // startOffset is the distance along the path at which placement begins.
        // skip the part of the path before the start offset
        skip: for (float len = 0.0f; len < startOffset && !it.isDone(); it.next()) {
            // On continue the for update calls it.next(); break skip leaves the iterator on the
            // segment that crosses startOffset, so the placement loop handles that segment from
            // its start with the raised offset.
            switch (it.currentSegment(points)) {
                case PathIterator.SEG_MOVETO: {
                    lastX = (moveX = points[0]);
                    lastY = (moveY = points[1]);
                    result.moveTo(moveX, moveY);
                    // A subpath start resets placement: the first glyph's centre sits half its
                    // advance from the start point.
                    nextAdvance = gv.getGlyphMetrics(currentChar).getAdvance() * 0.5f;
                    offset = nextAdvance;
                    continue;
                }
                case PathIterator.SEG_LINETO: {
                    final float endX = points[0];
                    final float endY = points[1];
                    final float segX = endX - lastX;
                    final float segY = endY - lastY;
                    final float segLen = (float) Math.sqrt(segX * segX + segY * segY);
                    // Example: startOffset 30 and segments of length 20 and 25. The first adds 20
                    // to len; for the second 20 + 25 > 30, so offset grows by 10 and the glyph
                    // centre lands 10 plus half an advance into it.
                    if (len + segLen > startOffset) {
                        offset += startOffset - len;
                        break skip;
                    }
                    len += segLen;
                    lastX = endX;
                    lastY = endY;
                    continue;
                }
                case PathIterator.SEG_CLOSE: {
                    // A close is measured as a straight line back to the subpath's start point.
                    points[0] = moveX;
                    points[1] = moveY;
                    final float endX = points[0];
                    final float endY = points[1];
                    final float segX = endX - lastX;
                    final float segY = endY - lastY;
                    final float segLen = (float) Math.sqrt(segX * segX + segY * segY);
                    if (len + segLen > startOffset) {
                        offset += startOffset - len;
                        break skip;
                    }
                    len += segLen;
                    lastX = endX;
                    lastY = endY;
                    continue;
                }
            }
        }
        // place the glyphs one after another along the remaining segments
        while (currentChar < numChars && !it.isDone()) {
            // Ends when the glyphs or the path run out; glyphs that do not fit before the end of
            // the path are not drawn.
            switch (it.currentSegment(points)) {
                case PathIterator.SEG_MOVETO: {
                    lastX = (moveX = points[0]);
                    lastY = (moveY = points[1]);
                    result.moveTo(moveX, moveY);
                    // Any offset carried from the previous subpath is discarded here.
                    nextAdvance = gv.getGlyphMetrics(currentChar).getAdvance() * 0.5f;
                    offset = nextAdvance;
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    float endX = points[0];
                    float endY = points[1];
                    float segX = endX - lastX;
                    float segY = endY - lastY;
                    final float len = (float) Math.sqrt(segX * segX + segY * segY);
                    // A segment shorter than offset places nothing, and its whole length is then
                    // subtracted below.
                    if (len >= offset) {
                        final float ilen = 1.0f / len;
                        final float angle = (float) Math.atan2(segY, segX);
                        while (currentChar < numChars && len >= offset) {
                            final Shape glyph = gv.getGlyphOutline(currentChar);
                            final Point2D p2d = gv.getGlyphPosition(currentChar);
                            final float gx = (float) p2d.getX();
                            final float gy = (float) p2d.getY() - this.baseline;
                            // Point at distance offset along the unit direction of the segment.
                            final float px = lastX + offset * segX * ilen;
                            final float py = lastY + offset * segY * ilen;
                            final float prevHalfAdvance = nextAdvance;
                            // Centres are spaced by half the current advance plus half the next;
                            // the last glyph contributes 0 for the next one.
                            nextAdvance = ((currentChar < numChars - 1) ? (gv.getGlyphMetrics(currentChar + 1).getAdvance() * 0.5f) : 0.0f);
                            // Example: advances 10 and 6 at scale 1 put the first centre at 5 and
                            // the second at 5 + (5 + 3) = 13.
                            offset += (prevHalfAdvance + nextAdvance) * scale;
                            this.transform.setToTranslation(px, py);
                            this.transform.rotate(angle);
                            // Applied to the glyph in reverse order: shift it so its horizontal
                            // centre and baseline-adjusted origin sit at the origin, rotate it to
                            // the segment angle, then move it to the path point.
                            this.transform.translate(-gx - prevHalfAdvance, -gy);
                            // connect is false, so each glyph outline stays its own subpath.
                            result.append(this.transform.createTransformedShape(glyph), false);
                            ++currentChar;
                        }
                    }
                    // Carries the remainder forward: offset 13 after a 12-long segment becomes 1
                    // on the next one.
                    offset -= len;
                    lastX = endX;
                    lastY = endY;
                    break;
                }
                case PathIterator.SEG_CLOSE: {
                    // Same placement as for a line, on the closing segment back to the subpath
                    // start.
                    points[0] = moveX;
                    points[1] = moveY;
                    float endX = points[0];
                    float endY = points[1];
                    float segX = endX - lastX;
                    float segY = endY - lastY;
                    final float len = (float) Math.sqrt(segX * segX + segY * segY);
                    if (len >= offset) {
                        final float ilen = 1.0f / len;
                        final float angle = (float) Math.atan2(segY, segX);
                        while (currentChar < numChars && len >= offset) {
                            final Shape glyph = gv.getGlyphOutline(currentChar);
                            final Point2D p2d = gv.getGlyphPosition(currentChar);
                            final float gx = (float) p2d.getX();
                            final float gy = (float) p2d.getY() - this.baseline;
                            final float px = lastX + offset * segX * ilen;
                            final float py = lastY + offset * segY * ilen;
                            final float prevHalfAdvance = nextAdvance;
                            nextAdvance = ((currentChar < numChars - 1) ? (gv.getGlyphMetrics(currentChar + 1).getAdvance() * 0.5f) : 0.0f);
                            offset += (prevHalfAdvance + nextAdvance) * scale;
                            this.transform.setToTranslation(px, py);
                            this.transform.rotate(angle);
                            this.transform.translate(-gx - prevHalfAdvance, -gy);
                            result.append(this.transform.createTransformedShape(glyph), false);
                            ++currentChar;
                        }
                    }
                    offset -= len;
                    lastX = endX;
                    lastY = endY;
                    break;
                }
            }
            it.next();
        }
        return result;
    }

    /**
     * Sums the Euclidean lengths of flattened line and closing segments; moves add nothing, so
     * jumps between subpaths are not counted and a path of only moves measures 0.
     */
    public static float getPathLength(final Shape p) {
        final PathIterator it = new FlatteningPathIterator(p.getPathIterator(null), EPSILON);
        float[] points = new float[6];
        float moveX = 0.0f;
        float moveY = 0.0f;
        float lastX = 0.0f;
        float lastY = 0.0f;
        float len = 0.0f;
        while (!it.isDone()) {
            switch (it.currentSegment(points)) {
                case PathIterator.SEG_MOVETO: {
                    lastX = (moveX = points[0]);
                    lastY = (moveY = points[1]);
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    final float endX = points[0];
                    final float endY = points[1];
                    final float segX = endX - lastX;
                    final float segY = endY - lastY;
                    len += (float) Math.sqrt(segX * segX + segY * segY);
                    lastX = endX;
                    lastY = endY;
                    break;
                }
                case PathIterator.SEG_CLOSE: {
                    points[0] = moveX;
                    points[1] = moveY;
                    final float endX = points[0];
                    final float endY = points[1];
                    final float segX = endX - lastX;
                    final float segY = endY - lastY;
                    len += (float) Math.sqrt(segX * segX + segY * segY);
                    lastX = endX;
                    lastY = endY;
                    break;
                }
            }
            it.next();
        }
        return len;
    }
}
