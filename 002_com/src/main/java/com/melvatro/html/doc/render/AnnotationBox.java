/*
 * Lays out and draws an attachment annotation, either a fixed icon or a sized area, and links it
 * to the resource named by the element's src. The constructor picks the icon and position from the
 * document's "type" attribute and loads the icon from the cache. render resolves width and height
 * from the style specs, and asks for a line break when the box does not fit. renderBlock then
 * paints the icon and attaches the cached resource over the computed bounds. render must run
 * before renderBlock, because renderBlock reads the contentWidth, height and offset that render
 * stores.
 */
package com.melvatro.html.doc.render;

import com.melvatro.Constants;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.img.BmpFormatException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;

import java.io.IOException;

/**
 * Rendering of annotations: an icon or an area linked to an attached resource.
 */
@SuppressWarnings({ "UnusedDeclaration" })
public final class AnnotationBox extends LayoutBox implements Renderer {

   // Cache key prefix for the built-in icon images that the constructor selects.
   private static final String resourcePrefix = "java:resources/";
   private float width;
   // Stays null when there is no icon (the "area" type) or when loading failed; renderBlock then
   // skips drawing the icon.
   private CachedImage image;
   // -1 means the attribute was not given; only the "area" type sets these, and only from
   // non-negative integer attributes.
   private float specifiedWidth, specifiedHeight;

   public AnnotationBox( Element element) throws IOException
   {
      super( element);
      final String type = element.getDocument().getAttribute( "type",  null);
      specifiedWidth = specifiedHeight = -1;
      String resource = null;

      // A missing type or "tag" uses the tag icon, and any unrecognised type falls back to the
      // same icon. For example, "paperclip" gives position 20 and size 44.
      if( (type == null) || type.equalsIgnoreCase( "tag")) {
         setPosition( 40);
         setSize( 40);
         resource = resourcePrefix + "tag.gif";
      } else {
         if( type.equalsIgnoreCase( "graph")) {
            setPosition( 40);
            setSize( 40);
            resource = resourcePrefix + "graph.gif";
         } else {
            if( type.equalsIgnoreCase( "paperclip")) {
               setPosition( 20);
               setSize( 44);
               resource = resourcePrefix + "paperclip-big.gif";
            } else {
               if( type.equalsIgnoreCase( "pushpin")) {
                  setPosition( 30);
                  setSize( 40);
                  resource = resourcePrefix + "pushpin.gif";
               } else {
                  if( type.equalsIgnoreCase( "area")) {
                     // An "area" has no icon and zero position and size, so its extent comes only
                     // from the width and height attributes that renderBlock uses for the resource
                     // bounds.
                     int i = element.getDocument().getIntAttribute( "width", -1);
                     if( i >= 0) specifiedWidth = i;
                     i = element.getDocument().getIntAttribute( "height", -1);
                     if( i >= 0) specifiedHeight = i;
                     setPosition( 0);
                     setSize( 0);
                  } else {
                     setPosition( 40);
                     setSize( 40);
                     resource = resourcePrefix + "tag.gif";
                  }
               }
            }
         }
      }

      // A BmpFormatException is swallowed, so an unreadable icon leaves image null instead of
      // failing construction.
      if( resource != null) {
         try {
            image = (element.getMelvatro().getCache().getImage( resource));
         } catch( BmpFormatException ignored) {
         }
      }
   }

   /**
    * @return rendered box width.
    */
   public float getWidth() {
      return width;
   }

   /**
    * This is for decision part of the rendering
    * framework.
    *
    * @param containerWidth width available for this box' contents.
    * @return maximal width needed without breaking
    */
   public int getPreferredWidth( final float containerWidth) throws IOException
   {
      // computeWidth returns the contentWidth stored by the last render, so this value reflects
      // the previous layout pass rather than containerWidth.
      return computeWidth( containerWidth) + getHorizontalExtent();
   }

   public int computeWidth( final float containerWidth)
   {
      // Truncates toward zero; the containerWidth argument is not used.
      return (int)contentWidth;
   }

   /**
    * A single iteration of the rendering process.
    *
    * @return rendering status
    */
   public LineBreakResult render( Box.LayoutPhase planner) throws IOException
   {
      LayoutState doc = getCanvas();
      containerWidth = (int)doc.currentWidth();

      // Cleared and recomputed on every layout pass; renderBlock passes this offset to the canvas.
      offset = new FloatPoint( getLeftExtent(), getExtraWidth());
      float maxHeight = -1;
      // Width styles are resolved only when no explicit width attribute was given.
      if( specifiedWidth < 0) {
         float result = contentWidth;
         final int span = getHorizontalExtent();
         float preferred = containerWidth;
         // For example, containerWidth 200 and horizontal extent 10 give 190. The width, max-width
         // and min-width specs below are compared against this available width.
         contentWidth = Math.max( 0, preferred - span);  // preferred width

         // If the styled width exceeds the available width and the canvas can stretch, this pass
         // returns early and asks for the full outer width. For example, 250 + 10 gives 260.
         SizeSpec spec = getWidthSpec();
         if( !spec.isEmpty()) {
            float prefW = spec.resolve( containerWidth, element);
            if (prefW > contentWidth) {
               if (!doc.cannotStretch) {
                  return new LineBreakResult( prefW + span);
               } else {
                  result = prefW;
               }
            }  else if( prefW > 0) {
               result = prefW;
            }
            if (isWidthDefined())
               maxHeight = prefW;

         }
         // max-width only shrinks the result, and only when it resolves to a positive value.
         spec = getMaxWidthSpec();
         if( !spec.isEmpty()) {
            maxHeight = spec.resolve( containerWidth, element);
            if( maxHeight > 0) {
               if( result > maxHeight)
                  result = maxHeight;
            }
         }

         // min-width larger than the available width also asks for a break when stretching is
         // allowed; otherwise min-width sets a lower bound on the result.
         spec = getMinWidthSpec();
         maxHeight = -1;
         if( !spec.isEmpty()) {
            final float minW = spec.resolve( containerWidth, element);
            if( minW > 0) {
               if( minW > contentWidth) {
                  if( !doc.cannotStretch) {
                     return new LineBreakResult( minW + span);
                  }
                  result = minW;
               }
               if( result < minW) {
                  result = minW;
               }
               if( maxHeight > 0) {
                  if( minW > maxHeight) {
                     result = minW;
                  }
               }
            }
         }

         // outerSize is the truncated content width plus the horizontal extent, and the overflow
         // check below uses it.
         contentWidth = result;
         outerSize = (int)contentWidth + span;
      }

      // Height starts from the box height and is then overridden by height, clamped by max-height
      // and raised by min-height, each applied only when positive.
      if( specifiedHeight < 0) {
         float height = getBoxHeight();
         float maxH2 = -1;

         SizeSpec spec = getHeightSpec();
         if( !spec.isEmpty()) {
            float prefH = spec.resolve( containerWidth, element);
            if( prefH > 0) {
               height = prefH;
               if (isWidthDefined())
                  maxH2 = prefH;

            }
         }
         spec = getMaxHeightSpec();
         maxH2 = -1;
         if( !spec.isEmpty()) {
            float maxH = spec.resolve( containerWidth, element);
            if( maxH > 0) {
               if( height > maxH) {
                  height = maxH;
               }
            }
         }


         spec = getMinHeightSpec();
         maxH2 = -1;
         if( !spec.isEmpty()) {
            float minH = spec.resolve( containerWidth, element);
            if( minH > 0) {
               if(minH > height) {
                  height = minH;
               }
            }
         }
         this.height = (int) height;
      }
      // Runs after both dimensions are set, so an oversized box asks for its whole outer width as
      // a break before any page-break handling.
      if( outerSize > containerWidth && !doc. cannotStretch) {
         return new LineBreakResult( outerSize);
      }

      // Reached only when the box fits or the canvas cannot stretch.
      handlePageBreaks( doc);

      return LineBreakResult.OK;
   }

   /**
    * This method does actual drawing.
    */
   public LineBreakResult renderBlock() throws IOException
   {
      PageRenderer doc = (PageRenderer)getCanvas();
      // Falls back to the element's text when there is no src attribute.
      String src = element.getDocument().getAttribute( "src", null);
      if( src == null) {
    	  src = element.getText();
      }
      // "data:" sources are always drawn; any other source is drawn only when the
      // melvatro.disable.external.attachments property is not "true".
      if((src != null)  && (src.startsWith("data:") || 
    		  		(!"true".equalsIgnoreCase(element.getMelvatro().getProperty("melvatro.disable.external.attachments"))))) {
         doc.setOffset( offset);
         // Places the box horizontally at the width set by setWidth and vertically at the parent
         // row's used height minus measure. This needs parentBlock to be set through
         // setParentBlock.
         doc.setOffset(new FloatPoint(width, parentBlock.usedHeight - measure(doc)));

         // This offset is the drawing origin for the icon and the resource bounds below, and it
         // shadows the layout offset field.
         FloatPoint offset = doc.newOffsetBox();
         paintBox(doc);
         if (image != null)
        	 doc.drawImageLink(image,( int)offset.getX(), (int)offset.getY(),
        			 (int)getHeight2(), getBoxHeight(), -1, null,
                        getTitle( doc), getLang(), null, canShowTitle(doc));
        
         Bounds bounds = null;
         // Without explicit sizes, the bounds cover the laid-out content at the origin; otherwise
         // they use the attribute sizes, shifted up by the specified height.
         if( (specifiedWidth < 0) && (specifiedHeight < 0))
            bounds = new Bounds( offset.getX(), offset.getY(), contentWidth, (int) height);
         else
            bounds = new Bounds( offset.getX(), offset.getY() - specifiedHeight, specifiedWidth, specifiedHeight);

         String name = element.getDocument().getAttribute("name", null),
                descr = element.getDocument().getAttribute("description", null);
        	 
         CacheEntry item = element.getMelvatro().getCache().getItem( src);
         if (name == null)
         {
        	 // indexOf returns the first separator, so "a/b/c.pdf" gives pos 1 and the name
        	 // "b/c.pdf". The name is shortened only when at least two characters follow, so "x/a"
        	 // stays whole.
        	 int pos = Math.max(src.indexOf('/'),src.indexOf('\\'));
        	 name = src;
        	 if( (pos >= 0) && (pos < src.length()-2))
        		 name = src.substring(pos + 1);
         }
         // After the name fallback above, the description defaults to the name.
         if( descr == null) {
        	 if( name != null)
        		 descr = name;
        	 else
        		 descr = "";
         }
         
         // A source missing from the cache only logs; the borders and box closing below still run.
         if (item != null)
		 	 doc.drawResource( bounds, item, name, descr);
         else
          	 element.getMelvatro().getLogger().log(16,doc.mode,Constants.LogLevel.NORMAL,"attachment: cannot load");
         	 
         paintBorders(doc);

         // finishBox is called twice, the same sequence ReplacedBox.renderBlock uses after
         // painting borders.
         doc.finishBox();
         doc.finishBox();
      } else {
    	  // When external attachments are disabled and the source is not a data URI, nothing is
    	  // drawn or logged.
    	  if(src==null)
    		  element.getMelvatro().getLogger().log(16,doc.mode,Constants.LogLevel.NORMAL,"attachment: NO SRC");
      }
      return LineBreakResult.OK;
   }

   public int measure( LayoutState doc) throws IOException
   {
      // The vertical offset in renderBlock subtracts this full height from the row's used height.
      return getMaxHeight2();
   }

   public float getHeight2()
   {
      // Returns contentWidth, which renderBlock passes to drawImageLink as the icon's size
      // argument.
      return contentWidth;
   }

   public float getOuterSize()
   {
      return outerSize;
   }

   public Box getChildBox( Box child)
   {
      return null;
   }

   public int getInlineOffset()
   {
      return 0;
   }

   public StringBuilder describe( int level, int offs)
   {
      StringBuilder iString = indent( offs);
      final StringBuilder ret = new StringBuilder( iString);
      ret.append( "<").append( (element == null) ? "anonymous" : element.getTag());
      // Levels above 4 add position and size, which read offset, so render must have run first.
      if( level > 4) {
         ret.append( "> " ).append( offset.getX() + width).append( ", ").append( offset.getY())
            .append( " <-").append( (int)contentWidth).append( "x").append( height).append( "->\n");
      } else {
         ret.append( ">\n");
      }
      return ret;
   }

   public void setWidth( float width)
   {
      // Set by the caller before renderBlock, which uses it as the horizontal offset.
      this.width = width;
   }

   public void setParentBlock( Row parent)
   {
      this.parentBlock = parent;
   }

   public char getFirstChar()
   {
      return ' ';
   }
}
