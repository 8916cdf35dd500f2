/*
 * Maps most java.awt Graphics2D calls onto a PdfRenderer. Shape, text, colour, stroke and hint
 * calls become the matching writer calls, and images are first cached through the font cache's
 * file cache. Transforms form a stack: saveState pushes the current product of steps and starts a
 * new one at identity, restoreState pops it, and getTransform multiplies the levels back together,
 * while each new step alone is sent to the writer. setFont and setFontConfig only store values,
 * and each drawString looks up font metrics and hands them to the writer before the text is
 * written. saveState must be paired with restoreState, and create with dispose.
 */
package com.melvatro.html.doc.render.to;

import java.io.IOException;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.svg.parser.TextOnPathStroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Graphics2D that forwards drawing to a PdfRenderer. The writer only receives each transform
 * step as it is applied, so this class keeps its own copy of the transforms in order to report or
 * undo them.
 */
public class RenderGraphics2D extends Graphics2D {

    /**
     * All output goes through this writer, and copies made by create() share the same instance.
     */
    public PdfRenderer writer;
    public FontCache fontCache;
    /**
     * When font is non-null it picks the text font; when it is null, fontNames, fontStyle and
     * fontSize from setFontConfig are used for lookups in fontCache.
     */
    private Font font;
    private String[] fontNames;
    private int fontStyle;
    private float fontSize;
    private float scale;
    private float zoom;
    /**
     * Product of the steps applied since the last saveState, changed in place by concatenate; the
     * steps from earlier levels sit in saveStack.
     */
    private AffineTransform currentTransform;


    /**
     * Each entry holds the currentTransform that was active when saveState ran, with the oldest
     * level at index 0; only the transform part of the state is filled in.
     */
    public  Stack<PageRenderer.GraphicsState> saveStack=new Stack<PageRenderer.GraphicsState>();
    /**
     * transform() compares each step against this matrix and skips identity steps, so no-op steps
     * are never sent to the writer.
     */
    public static final AffineTransform IDENTITY = new AffineTransform(new double[]{1, 0, 0, 1, 0, 0});

    public RenderGraphics2D(PdfRenderer writer, FontCache fontCache, float scale, float zoom) {
        this.writer = writer;
        this.fontCache=fontCache;
        this.scale=scale;
        this.zoom=zoom;
        this.currentTransform=new AffineTransform();
    }

    @Override
    public void addRenderingHints(Map<?,?> hints) {
        // Each key is cast to RenderingHints.Key, so a map with another key type ends in a
        // ClassCastException.
        for (Object key : hints.keySet()){
            writer.setHint((RenderingHints.Key)key,hints.get(key));
        }
    }

    @Override
    public void clip(Shape shape) {
        // The new shape is intersected with any earlier clip. A null shape resets the clip.
        if(shape==null)
            resetClip();
        else
             writer.clipShape(shape);
    }

    @Override
    public void draw(Shape shape) {
        writer.drawShape(shape);
    }

    @Override
    public void drawGlyphVector(GlyphVector glyphs, float x, float y) {
        // Each glyph is filled as an outline placed at (x, y), so the glyph vector reaches the
        // writer as filled shapes in the current colour, not as a text operation.
        for (int i = 0, N = glyphs.getNumGlyphs(); i < N; i++){
            fill(glyphs.getGlyphOutline(i, x, y));
        }
    }

    @Override
    public void drawString(String text, int x, int y) {
        // The writer must get the font for this text before it writes it, so the metrics lookup
        // runs first.
        updateFontMetrics(text);
        try { writer.drawText(text,x,y); } catch (IOException e) { }
    }

    @Override
    public void drawString(String text, float x, float y) {
        updateFontMetrics(text);
        try { writer.drawTextAt(text,x,y); } catch (IOException e) { }
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        String s = iteratorText(iterator);
        updateFontMetrics(s);
        try { writer.drawText(s, x, y); } catch (IOException e) { }
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        String s = iteratorText(iterator);
        updateFontMetrics(s);
        try { writer.drawTextAt(s, x, y); } catch (IOException e) { }
    }

    private static String iteratorText(AttributedCharacterIterator iterator) {
        StringBuilder sb = new StringBuilder();
        // Collects the characters from first() until DONE and drops every attribute; an empty
        // iterator yields an empty string.
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void fill(Shape shape) {
        writer.fillShape(shape);
    }

    @Override
    public Color getBackground() {
        return writer.getBackgroundColor().toAwtColor();
    }

    @Override
    public Composite getComposite() {
        return null;
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return null;
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        // Built fresh on each call with an identity transform, antialiasing on and fractional
        // metrics off, so it does not follow the current transform.
        return new FontRenderContext(new AffineTransform(),true,false);
    }

    @Override
    public Paint getPaint() {
        return writer.getColor().toAwtColor();
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        return writer.getHint(key);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return new RenderingHints(new HashMap());
    }

    @Override
    public Stroke getStroke() {
        // Only the writer's line width is carried over; cap, join and dash take BasicStroke
        // defaults.
        return new BasicStroke(writer.getLineWidth());
    }

    @Override
    public AffineTransform getTransform() {
        AffineTransform result=new AffineTransform();
        try {
            // Levels are multiplied oldest first, then the current steps. Example: translate(10,
            // 0), saveState, scale(2, 2) gives the translation times the scale, which maps (1, 0)
            // to (2, 0) and then to (12, 0).
            for(int i=0;i<saveStack.size();i++){
                result.concatenate(saveStack.get(i).transform);
            }
            result.concatenate(currentTransform);
        }catch (Exception e){
            //ignore
        }
        return result;
    }

    @Override
    public boolean hit(Rectangle rect, Shape shape, boolean onStroke) {
        return false;
    }

    @Override
    public void setBackground(Color color) {
        // A fully opaque color (alpha 255) uses the three-component RgbaColor. Any other alpha is
        // passed on explicitly.
        if(color.getAlpha()==255) {
            writer.setBackgroundColor(new RgbaColor(color.getRed(), color.getGreen(), color.getBlue()));
        }else{
            writer.setBackgroundColor(new RgbaColor(color.getRed(), color.getGreen(), color.getBlue(),color.getAlpha()));
        }
    }

    @Override
    public void setComposite(Composite composite) {

    }

    @Override
    public void setPaint(Paint paint) {
        // A null paint asks the writer to restore its opacity; a Color goes to the writer with its
        // alpha, and other Paint types are not passed on.
        if (paint == null) {
            try { writer.restoreOpacity(); } catch (IOException e) { }
        } else {
            if (paint instanceof Color) {
                Color color = (Color) paint;
                try { writer.drawElement(new RgbaColor(color.getRed(), color.getGreen(), color.getBlue(),color.getAlpha())); } catch (IOException e) { }
            }
        }
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        writer.setHint(key,value);
    }

    @Override
    public void setRenderingHints(Map<?,?> hints) {
        for (Object key : hints.keySet()){
            writer.setHint((RenderingHints.Key)key,hints.get(key));
        }
    }

    @Override
    public void setStroke(Stroke stroke) {
        // Only these two stroke types reach the writer; any other stroke, or null, leaves the
        // writer's stroke as it was.
        if(stroke instanceof BasicStroke || stroke instanceof TextOnPathStroke) {
            writer.setStroke( stroke);
        }
    }

    public void saveState() {
        // The writer opens its state first. The clone is needed because currentTransform is later
        // changed in place. Resetting to identity makes currentTransform hold only the steps taken
        // after this save.
        writer.onStart();
        saveStack.push(new PageRenderer.GraphicsState(null,(AffineTransform)currentTransform.clone(),null));
        currentTransform=new AffineTransform();
    }

    public void restoreState() {
        if(!saveStack.isEmpty()) {
            // An empty stack falls back to identity. The writer's state is closed after the pop.
            currentTransform = saveStack.pop().transform;
        }else{
          currentTransform=new AffineTransform();
        }
        writer.onEnd();
    }

    @Override
    public void setTransform(AffineTransform transform) {
        // undoTransform first sends the inverses of every level so the writer is back at its base
        // matrix; the new transform is then sent as one step.
        undoTransform();
        transform(transform);
    }

    @Override
    public void rotate(double theta) {
        // Matrix in AffineTransform order (m00, m10, m01, m11, m02, m12). Example: theta = pi/2
        // gives cos 0, sin 1, which maps (1, 0) to (0, 1).
        double[] data={Math.cos(theta), Math.sin(theta), -Math.sin(theta), Math.cos(theta), 0, 0};
        AffineTransform rotation = new AffineTransform(data);
        transform(rotation);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        // Moves the origin to the pivot, rotates, then moves back, so the point (x, y) stays in
        // place; the writer receives three separate steps.
        translate(x, y);
        rotate(theta);
        translate(-x, -y);
    }

    @Override
    public void scale(double sx, double sy) {
        double[] data={sx, 0, 0, sy, 0, 0};
        AffineTransform scaling = new AffineTransform(data);
        transform(scaling);
    }

    @Override
    public void shear(double shx, double shy) {
        // In AffineTransform order this gives x' = x + shx*y and y' = shy*x + y; for example shx =
        // 1 maps (0, 1) to (1, 1).
        double[] data={1, shy, shx, 1, 0, 0};
        AffineTransform shearing = new AffineTransform(data);
        transform(shearing);
    }

    @Override
    public void transform(AffineTransform transform) {
        // The step is folded into currentTransform for getTransform and undoTransform, while the
        // writer receives the step alone, since it holds the running product itself.
        if((transform!=null) && (!transform.equals(IDENTITY))) {
            currentTransform.concatenate(transform);
            writer.setTransform(transform);
        }
    }

    @Override
    public void translate(int x, int y) {
        translate((double) x, (double) y);
    }

    @Override
    public void translate(double tx, double ty) {
        double[] data={1, 0, 0, 1, tx, ty};
        AffineTransform transform = new AffineTransform(data);
        transform(transform);
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Fills with the background colour and then puts back the previous drawing colour, so
        // later fills are not painted in the background colour.
        RgbaColor previousColor = writer.getColor();
        try { writer.setColor(writer.getBackgroundColor()); } catch (IOException e) { }
        writer.fillRect(x, y, width, height);
        try { writer.setColor(previousColor); } catch (IOException e) { }
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
         writer.fillRectD(x,y,width,height);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {

    }

    @Override
    public Graphics create() {
        // The copy draws to the same writer and font cache. Its saveState opens a level that the
        // copy's dispose closes, and it takes over the font and the font config.
        RenderGraphics2D result=new RenderGraphics2D(writer, fontCache,scale,zoom);
        result.saveState();
        result.setFont(font);
        result.setFontConfig(fontNames, fontStyle, fontSize);
        return  result;
    }

    @Override
    public void finalize() {

    }

    @Override
    public void dispose() {
        // The clip is reset while currentTransform is still known, the transform is then undone,
        // and only after that is the saved level closed.
        resetClip();
        setTransform(new AffineTransform());
        // ends the state that create() saved, so the copy's clip does not outlive it
        restoreState();
    }

    @Override
    public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) {
        // The transform holds for this image only.
        saveState();
        transform(transform);
        // Images are cached under their hashCode as a string. An ImageLoadException is swallowed and
        // true is still returned.
        var cached=fontCache.fileCache.cacheImage(image,""+image.hashCode());
        try {
            // The image is placed at the origin in its cached size; the transform applied above
            // decides where it lands and how large it is.
            writer.drawImageLink(cached,0,0, cached.getWidth(), cached.getHeight(), -1, null, null, null, null, false);
        }catch (ImageLoadException err){
            //ignore;
        }
        restoreState();
        return true;
    }

    @Override
    public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) {
        var cached=fontCache.fileCache.cacheImage(image,""+image.hashCode());
        try {
        writer.drawImageLink(cached,x,y, cached.getWidth(), cached.getHeight(), -1, null, null, null, null, false);
        }catch (ImageLoadException  e){
            //ignore
        }
    }

    @Override
    public void drawRenderableImage(RenderableImage image, AffineTransform transform) {
        drawRenderedImage(image.createDefaultRendering(), transform);
    }

    @Override
    public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
        // A RenderedImage that is not already a BufferedImage has its pixels copied into a raster
        // made from its own colour model, keeping that model's premultiplied setting.
        BufferedImage pixels = image instanceof BufferedImage ? (BufferedImage) image : new BufferedImage(image.getColorModel(),
                image.copyData(image.getColorModel().createCompatibleWritableRaster(image.getWidth(), image.getHeight())),
                image.getColorModel().isAlphaPremultiplied(), null);
        // The transform holds for this image only.
        saveState();
        // This drawImage saves and restores a level of its own as well, so the image ends up
        // nested two levels deep.
        drawImage(pixels, transform, null);
        restoreState();
    }

    @Override
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        var cached=fontCache.fileCache.cacheImage(image,""+image.hashCode());
        try {
        writer.drawImageLink(cached,x,y, cached.getWidth(), cached.getHeight(), -1, null, null, null, null, false);
        }catch (ImageLoadException er){
            //ignore
        }
        return true;
    }

    @Override
    public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver observer) {
        var cached=fontCache.fileCache.cacheImage(image,""+image.hashCode());
        try {
            // The background is filled first, at the cached image's size, so it shows through
            // transparent pixels; bgcolor must not be null.
            fillRect(bgcolor, x,y, cached.getWidth(), cached.getHeight());
            writer.drawImageLink(cached,x,y, cached.getWidth(), cached.getHeight(), -1, null, null, null, null, false);
        }catch (ImageLoadException f){
            //ignore
        }
        return true;
    }

    @Override
    public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) {
        var cached=fontCache.fileCache.cacheImage(image,""+image.hashCode());
        // The cached image is scaled to the given width and height, not drawn at its own size.
        writer.drawImageLink(cached,x,y, width, height, -1, null, null, null, null, false);
        return  true;
    }

    @Override
    public boolean drawImage(Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        var cached=fontCache.fileCache.cacheImage(image,""+image.hashCode());
        fillRect(bgcolor, x,y, width, height);
        writer.drawImageLink(cached,x,y, width, height, -1, null, null, null, null, false);
        return true;

    }

    @Override
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        // Only the source rectangle is copied and cached; the destination size is the difference
        // of the destination corners, so dx2 = 50 and dx1 = 10 give a width of 40.
        BufferedImage part = sourcePart(image, sx1, sy1, sx2, sy2);
        var cached=fontCache.fileCache.cacheImage(part,""+part.hashCode());
        writer.drawImageLink(cached,dx1,dy1,dx2-dx1,dy2-dy1, -1, null, null, null, null, false);
        return true;
    }

    @Override
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        BufferedImage part = sourcePart(image, sx1, sy1, sx2, sy2);
        var cached=fontCache.fileCache.cacheImage(part,""+part.hashCode());
        fillRect(bgcolor, dx1,dy1, dx2-dx1, dy2-dy1);
        writer.drawImageLink(cached,dx1,dy1, dx2-dx1, dy2-dy1, -1, null, null, null, null, false);
        return true;
    }

    // Copies out the part of the image between the source corners, the only part that is drawn.
    private static BufferedImage sourcePart(Image image, int sx1, int sy1, int sx2, int sy2) {
        // The size uses absolute differences, so sx1 = 30, sx2 = 10 still gives 20 pixels, and
        // Graphics.drawImage flips the copy when the source corners are reversed. Equal corners
        // give a zero size, and BufferedImage then throws IllegalArgumentException.
        BufferedImage part = new BufferedImage(Math.abs(sx2 - sx1), Math.abs(sy2 - sy1), BufferedImage.TYPE_INT_ARGB);
        part.createGraphics().drawImage(image, 0, 0, part.getWidth(), part.getHeight(), sx1, sy1, sx2, sy2, null);
        return part;
    }

    // Fills the rectangle with the colour, then gives the writer back its drawing colour.
    private void fillRect(Color bgcolor, double x, double y, double width, double height) {
        // bgcolor must not be null; its alpha is always passed on, unlike setColor, which leaves
        // it out for opaque colours.
        RgbaColor previousColor = writer.getColor();
        try { writer.setColor(new RgbaColor(bgcolor.getRed(),bgcolor.getGreen(),bgcolor.getBlue(),bgcolor.getAlpha())); } catch (IOException e) { }
        writer.fillRect(x, y, width, height);
        try { writer.setColor(previousColor); } catch (IOException e) { }
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        writer.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        this.writer.drawLineF((float) x, (float) y, (float) width, (float) height);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        writer.strokePolyline(xPoints, yPoints, nPoints );
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        writer.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // The same arc width and height are given for all four corners.
        int[] rx={arcWidth,arcWidth,arcWidth,arcWidth};
        int[] ry={arcHeight,arcHeight,arcHeight,arcHeight};
        writer.drawPolygon(x,y, width, height, rx, ry, false);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // An OPEN arc has no closing chord, so only the curve is stroked.
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // A PIE arc is closed through the ellipse centre, so the filled area is a sector. Angles
        // are in degrees, as Arc2D takes them.
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        writer.fillRectF((float) x, (float) y, (float) width, (float) height);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        writer.fillPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        writer.fillRect(x, y, width, height);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        int[] rx={arcWidth,arcWidth,arcWidth,arcWidth};
        int[] ry={arcHeight,arcHeight,arcHeight,arcHeight};
        writer.fillPolygon(x,y, width, height, rx, ry);
    }

    @Override
    public Shape getClip() {
        return null;
    }

    @Override
    public Rectangle getClipBounds() {
        return null;
    }

    @Override
    public Color getColor() {
        return writer.getColor().toAwtColor();
    }

    @Override
    public void setFont(Font font) {
        // Only stored; the writer receives a font at the next drawString, through
        // updateFontMetrics.
        this.font=font;
    }

    public void setFontConfig(String[] fontNames, int fontStyle, float fontSize) {
        this.fontNames=fontNames;
        this.fontStyle=fontStyle;
        this.fontSize=fontSize;

    }

    @Override
    public Font getFont() {
        return font;
    }

    private void updateFontMetrics(String text) {
        try {
            // With a font set, the lookup uses its name, style and integer size plus the text to
            // be drawn. Without one, it uses the stored config with empty text and calls prepare()
            // before the entry goes to the writer. If the lookup throws
            // ForcedTerminationException, the writer keeps its previous font.
            if (font != null) {
                String[] nms={font.getFontName()};
                FontCacheEntry fme = fontCache.getFontMetrics(nms, font.getStyle(), font.getSize(), text);
                writer.setFont(fme);
            } else {
                FontCacheEntry fme = fontCache.getFontMetrics(fontNames, fontStyle, fontSize, "");
                fme.prepare();
                writer.setFont(fme);
            }
        }catch (ForcedTerminationException e){
            //ignore;
        }
    }


    @Override
    public FontMetrics getFontMetrics(Font font) {
        // These metrics come from the default Toolkit, not from the font cache that drawString
        // uses.
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    @Override
    public FontMetrics getFontMetrics() {
        if (font != null) {
            return getFontMetrics(font);
        }else{
            try {
                // Without a font the metrics come from the stored config; a
                // ForcedTerminationException makes this return null.
                return fontCache.getFontMetrics(fontNames,fontStyle,fontSize,"").prepare();
            }catch (ForcedTerminationException e){
                return null;
            }
        }

    }

    @Override
    public void setClip(Shape shape) {
        // Unlike clip(), this replaces the clip and does not intersect it. A null shape just
        // leaves the clip reset.
        resetClip();
        if(shape!=null) {
            writer.clipShape(shape);
        }
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        resetClip();
        writer.fillRectD(x, y, width, height);
    }

    /** Resets the clip path in device space, then restores the current transform and color. */
    public void resetClip(){
        // The clone keeps the steps taken since the last saveState, so they can be applied again
        // after the writer's state is replaced.
        AffineTransform undo= (AffineTransform)currentTransform.clone();
        try {
            // The inverse takes the writer back to its matrix at the last saveState; concatenating
            // it also turns currentTransform into identity, until the steps are applied again
            // below. A transform with no inverse skips this step.
            transform(currentTransform.createInverse());
        } catch (Exception e) {
          //ignore
        }
        // Popping and pushing the builder's state throws away the clip, and the colour with it,
        // which is why the colour is set again after the steps are reapplied.
        writer.pdfBuilder.restoreState();
        writer.pdfBuilder.saveState();
        transform(undo);
        try { writer.setColor(writer.getColor()); } catch (IOException e) { }

    }

    public  void undoTransform(){
        try {
            // Inverses are sent in reverse order: for a writer matrix S0*S1*C, applying C', then
            // S1', then S0' (each the inverse) leaves identity. If a step cannot be inverted, the
            // loop stops there and currentTransform is not reset.
            transform(currentTransform.createInverse());
            for(int i=saveStack.size()-1;i>=0;i--){
                transform(saveStack.get(i).transform.createInverse());
            }
            currentTransform=new AffineTransform();

        } catch (Exception e) {
        }
    }

    @Override
    public void setColor(Color color) {
        // A fully opaque colour uses the three-component RgbaColor, and any other alpha is passed
        // on; color must not be null.
        if(color.getAlpha()==255){
            try { writer.setColor(new RgbaColor(color.getRed(),color.getGreen(),color.getBlue())); } catch (IOException e) { }
        }else{
            try { writer.setColor(new RgbaColor(color.getRed(),color.getGreen(),color.getBlue(),color.getAlpha())); } catch (IOException e) { }
        }
    }

    @Override
    public void setPaintMode() {

    }

    @Override
    public void setXORMode(Color color) {

    }

    /**
     * Ends an SVG group ({@code </g>}). The group's transform and clip are undone by restoreState and
     * setClip, and every shape sets its own colours, so the end of a group writes nothing more.
     */
    public void endGroup() throws IOException {
    }

}
