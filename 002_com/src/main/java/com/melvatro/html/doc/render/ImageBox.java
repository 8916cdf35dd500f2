/*
 * Lays out and paints an image element as an inline or block box. The constructor resolves the
 * "src" attribute to a cached image. computeWidth and getPreferredWidth report its intrinsic
 * width: an SVG is measured through a custom tag instance, and a raster image by its pixel size.
 * render turns size specs and the aspect ratio into fitWidth, cachedWidth, outerWidth and offset.
 * isBlank and renderBlock then read those fields, so render runs before them. renderBlock draws
 * the background, link box, image and borders. For non-root renderers it drops the image, so the
 * next paint resolves "src" again.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.BmpFormatException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RtfDocumentRenderer;
import com.melvatro.html.doc.util.FitResult;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.FloatSize;
import com.melvatro.html.doc.util.SizeSpec;

import java.io.IOException;

/**
 * Image box that acts as both its own layout box and its own renderer.
 */
public final class ImageBox extends LayoutBox implements Renderer {

	/**
	 * Horizontal position given by setLeft; it becomes the x of the drawing offset in isBlank and
	 * renderBlock.
	 */
	private float left;
    private CachedImage image;
    /**
     * SVG tag built lazily and shared by computeWidth and renderBlock; render builds a separate
     * instance on each call.
     */
    private CustomTag svgTag;
    /**
     * Paint index taken by getImageIndex; -1 means none yet, and renderBlock resets it to -1 after
     * each paint.
     */
    protected int cachedIndex = -1;
	
	
	public ImageBox(Element element) throws IOException {
		super(element);
	    // Without "src" the image stays null; renderBlock tries to resolve it again before
	    // drawing.
	    String src = element.getDocument().getAttribute("src", null);
        if (src != null) {
            try {
                image = element.getContext().getConfig().getImage(src);
            } catch (BmpFormatException e) {
                // image stays unresolved
            }
        }

	}


    @Override
    public int getPreferredWidth(float availableWidth) throws IOException {
        // Content width from computeWidth plus the box's horizontal extent.
        return computeWidth(availableWidth) + getHorizontalExtent();
	}
	
	
	
    @Override
    public int computeWidth(float aw)throws IOException{
    	int w = 0;
        if (image != null) {
            try {
                // svgTag is built only once and reused by later calls.
                if (image.getType() == CachedImage.ImageType.SVG) {
                    if (svgTag == null)
                        svgTag = image.fileCache.getTagHandler("svg").getInstance(new String(image.getEncodedData()), getElement().getContext().getPaint());
                    // The SVG tag measures itself against the available width, truncated to int.
                    w = svgTag.getWidth((int)aw);
                } else {
                    w = image.getWidth();
                }
            } catch (ForcedTerminationException e) {
                // width stays 0
            } catch (BmpFormatException e) {
                // width stays 0
            }
        }
        int padding=0;
         
        // Under border-box sizing the outer extent is taken off the result at the end, so a 200
        // width with an extent of 10 returns 190.
        if(isBorderBox()){
        	padding=getOuterExtent();
        }
        
   		SizeSpec minw = getMinWidthSpec();
   		if(minw.isFixed()){
   			w=1;
   		}else
    	if(!minw.isAuto() && !minw.isFixed()){
    		w=SizeSpec.resolveLength(minw, aw, element);
    	}
    	 
    	SizeSpec maxw = getHeightSpec();
    	if(!maxw.isAuto() && !maxw.isFixed()){
    		w=Math.max(w, SizeSpec.resolveLength(maxw, aw, element));
    	}
        
        // For positioned boxes min-width can only raise the width, because of Math.max.
        if(this.isPositioned()){
        	SizeSpec mw = getMinWidthSpec();
        	if(!mw.isAuto()){
        		w=Math.max(w, SizeSpec.resolveLength(mw, aw, element));
        	}
        }

        return w-padding;
    }
    
    
    @Override
    public LineBreakResult render(Box.LayoutPhase mode) throws IOException {
        LayoutState context = getCanvas();
        // Available width is captured on every pass; height and block height are recomputed only
        // outside the AlignPercentual phase, which reuses the earlier height.
        containerWidth = (int)context.getAvailableWidth();
        
        if(mode!=Box.LayoutPhase.AlignPercentual){
        	containerHeight = (int)context.getAvailableHeight();
        	computeBlockHeight(context);
        }
        
        resetCachedSizes();
        
        // w0 is the horizontal extent and w1 the margin, border and padding total without padding;
        // the SVG width is measured against containerWidth minus w0 and its height against
        // containerWidth minus w1.
        int w0 = getHorizontalExtent();
        int w1 = getMbpWithoutPadding();
        try {
            int w;
            int h;
            if (image == null) {
            	w = 0;
            	h = 0;
            } else if (image.getType() == CachedImage.ImageType.SVG) {
                CustomTag tag = image.fileCache.getTagHandler("svg").getInstance(new String(image.getEncodedData()), getElement().getContext().getPaint());
                w = tag.getWidth(containerWidth - w0);
                h = tag.getHeight(containerWidth - w1);
            } else {
            	w = image.getWidth();
            	h = image.getHeight();
            }

            // ratio is height over width, so a 400x300 image gives 0.75; it stays 1 when the width
            // is 0 to avoid dividing by zero.
            float ratio = 1;
            if(w>0){
				ratio = (float)h/w;
            }
			
            float w2=w;
            float h2=h;
            
			boolean noratiow = true;
			boolean noratioh = true;
			
			// padding and bmpadding are subtracted from spec sizes only for border-box; otherwise
			// they are zeroed, and for border-box w0 becomes the vertical padding.
			int padding = getOuterExtent();
			int bmpadding = getOuterVerticalExtent();
        	
        	if(isBorderBox()){
        		w0=getVerticalPadding();
            }else{
            	padding = 0;
            	bmpadding = 0;
            }
			
			// Starts as the larger of the intrinsic width and the remaining space; a 400 wide
			// image in a 600 container with w0 of 20 gives 580.
			fitWidth=Math.max(w, containerWidth-w0); //check against viewport size

			float maxw=-1f;
			SizeSpec minw = getMinWidthSpec();
			// If min-width plus w0 exceeds fitWidth, a non-strict layout returns a line break
			// asking for that width, and strict mode widens the image instead. A positive
			// min-width marks the width as explicit.
			if(!minw.isAuto()){
				float mw = SizeSpec.resolveFloatLength(minw, containerWidth, element);
				if(mw+w0>fitWidth){
					if(!context.strictMode){
						return new LineBreakResult(mw+w0);
					}
					w2 = mw+w0;
				}
				else 
					if(mw>0)
						w2 = mw-padding;
            	if(mw>0)
					noratiow = false;
				if(this.isPositioned())
					maxw = mw-padding;
			}
			
			SizeSpec maxwspec = getMaxWidthSpec();
			// max-width only shrinks w2 when w2 exceeds the resolved maximum.
			if(!maxwspec.isAuto()){
				maxw = SizeSpec.resolveFloatLength(maxwspec, containerWidth, element);
				
				if(maxw>0 && w2>maxw)
					w2 = maxw-padding;
			}
			
			float maxh=-1f;
			SizeSpec hspec = getHeightSpec();
			// The height spec is resolved against the container width. Like min-width, overflow
			// either requests a line break or widens w2, and w2 is raised to at least the spec
			// value.
			if(!hspec.isAuto()){
				float ph = SizeSpec.resolveFloatLength(hspec, containerWidth, element);
				if(ph>0){
					if(ph>fitWidth){
						if(!context.strictMode){
							return new LineBreakResult(ph+w0);
						}
						w2 = ph+w0;
						
					}
					if(w2<ph)
						w2=ph-padding;
					if(maxw>0 && ph>maxw)
						maxh = ph-padding;
					noratiow = false;
				}
			}
	       
			// Any width change rescales the height by the ratio, so 400x300 scaled to a width of
			// 200 becomes 150 high.
			if(w2!=w){
				h2=ratio*w2;
			}
			maxh=-1f;
			SizeSpec hmin = getMinHeightSpec();
			// A positive min-height replaces the height outright and marks the height as explicit.
			if(!hmin.isAuto()){
				float mh = SizeSpec.resolveFloatLength(hmin, containerWidth, element);
				if(mh>0){
					h2 = mh-bmpadding;
					noratioh = false;
					if(this.isPositioned())
						maxh = mh-bmpadding;
				}
			}
			
			SizeSpec hmax = getMaxHeightSpec();
			// max-height only lowers h2, and only when the limit left after bmpadding is positive.
			if(!hmax.isAuto()){
				float mh = SizeSpec.resolveFloatLength(hmax, containerWidth, element);
				if(mh-bmpadding>0){
					if(h2>mh-bmpadding){
						h2=mh-bmpadding;
						noratioh = false;
					}
				}
			}
			
			maxh=-1f;
			SizeSpec hblock = getBlockSpec();
			// The block spec raises h2 to at least its value and marks the height as explicit.
			if(!hblock.isAuto()){
				float mh = SizeSpec.resolveFloatLength(hblock, containerWidth, element);
				if(mh-bmpadding>0){
					if(mh-bmpadding>h2){
						h2=mh-bmpadding;
					}
					noratioh = false;
				}
			}
			
			// Picks the final pair: fitWidth becomes the drawn width and cachedWidth the height.
			// With only a height explicit, the width comes from the ratio; h2 of 150 with ratio
			// 0.75 gives a width of 200. With only a width explicit, the height is ratio times w2.
			// With neither explicit, the image shrinks to fitWidth when it is wider and otherwise
			// keeps w2 and h2.
			if(noratioh && noratiow){
				if(fitWidth<w2){
					cachedWidth = (int)(ratio*fitWidth);
				}else{
					fitWidth = w2;
					cachedWidth = (int)h2;
				}
			}else 
			if(noratioh && !noratiow){
				fitWidth = w2;
				cachedWidth = (int)(ratio*w2);
			}else
			if(!noratioh && noratiow){
				fitWidth = h2/ratio;
				cachedWidth = (int)h2;
			}
			else{
				fitWidth = w2;
				cachedWidth = (int)h2;
			}
			//ensure in page width for RTF output
        	if(context instanceof RtfDocumentRenderer){
        		float wh = ((RtfDocumentRenderer)context).pageSize.height/((RtfDocumentRenderer)context).pageSize.width;
        		float maxhrtf = containerWidth*wh*0.9f;
        		if(cachedWidth>maxhrtf){
        			cachedWidth=(int) maxhrtf;
        			fitWidth = maxhrtf/ratio;
        		}else
        			if(fitWidth>containerWidth){
            			fitWidth = containerWidth;
            			cachedWidth = (int)(ratio*fitWidth);
            		}
        	}
			
			
			// outerWidth is what getOuterHeight returns.
			outerWidth= (int)fitWidth+w0;
			this.setWidth(0);
			this.setOffset(0);

            // The fit result is applied to the width and offset after both are zeroed.
            FitResult fit = resolveFit(getAspectMode(), containerWidth, getHeight2());
            this.setWidth(fit.width);
            this.setOffset(fit.height);
			
			// Records the parent layer and layout top that isBlank and renderBlock paint from.
			offset = new FloatPoint(getParentLayer(), this.getLayoutTop());
			
			int oww = outerWidth;
			// A non-strict layout whose outer width overflows the container asks for a line break;
			// like the other early returns, this skips resetState.
			if(oww>containerWidth && !context.strictMode){
				return new LineBreakResult(oww);
			}
        } catch (BmpFormatException f) {
            // layout keeps the sizes computed so far
        }
        
        resetState(context);
        return LineBreakResult.OK;
    }

	

	
	@Override
	public boolean isBlank() throws IOException {
		// Repeats renderBlock's offset setup and exit checks without drawing, and reports whether
		// anything would be painted. The first exit calls finishInlineBox once and every later
		// exit calls it twice, matching renderBlock.
		PageRenderer renderer = (PageRenderer) getCanvas();

		renderer.setOffset(offset);
		// A box whose top lies past the available height counts as blank.
		if(!renderer.isRoot() && renderer.getTopOffset()+1 > renderer.getAvailableHeight()){
			renderer.finishInlineBox();
			return true;
		}
		
		// y places the box relative to its row's baseline, minus the vertical-align offset; it is
		// 0 when there is no row.
		renderer.setOffset(new FloatPoint(left, form!=null?form.baseline-getVerticalOffset(renderer):0));
		
		FloatPoint biPre = renderer.newOffsetBox();
		// Content lying wholly at or above the top edge draws nothing.
		if(biPre.getY()+getContentHeight()<=0){
			renderer.finishInlineBox();
			renderer.finishInlineBox();
			return true;
		}

        // A visible background colour, a background image, self-painting or a resolved image each
        // make the box non-blank.
        Color2 paint = element.getDocument().getColor("background-color", (Color2) null);
        if(paint!=null && paint.alpha>0){
			renderer.finishInlineBox();
			renderer.finishInlineBox();
			return false;					
        }
         
        if(element.getDocument().getAttributeValue("background-image")!=null){
			renderer.finishInlineBox();
			renderer.finishInlineBox();
        	return false;	        
        }
		
		if(isSelfPainted()){
			renderer.finishInlineBox();
			renderer.finishInlineBox();
			return false;	
		}
		
		if(image != null){
			renderer.finishInlineBox();
			renderer.finishInlineBox();
			return false;	           	
        }
        renderer.finishInlineBox();
		renderer.finishInlineBox();
        return true;
	}
	
	@Override
	public LineBreakResult renderBlock() throws IOException {
        PageRenderer renderer = (PageRenderer)getCanvas();
        renderer.setOffset(offset);
        if(!renderer.isRoot() && renderer.getTopOffset()+1 > renderer.getAvailableHeight()){
			renderer.finishInlineBox();
        	return LineBreakResult.OK;
        }
        renderer.setOffset(new FloatPoint(left, form!=null?form.baseline-getVerticalOffset(renderer):0));
        // When startTransform reports a transform, applyTransform is called after painting.
        boolean drawPaint = startTransform(renderer);
        
        FloatPoint biPre = renderer.newOffsetBox();
		if(biPre.getY()+getContentHeight()<=0){
			renderer.finishInlineBox();
			renderer.finishInlineBox();
        	return LineBreakResult.OK;
        }

		// An opacity below 1 is opened here and closed with endOpacity after the borders are
		// painted.
		float alpha = element.getDocument().getFloat("opacity", 1);
		if(alpha<1){
			renderer.setOpacity(alpha);
        }
        
        drawStyle(renderer);
        
        // Non-root paints clear the image at the end, so it is looked up again from "src" here.
        if(image==null){
        	String src = element.getDocument().getAttribute("src", null);
        	if(src!=null){
	            try {
	                image = element.getContext().getConfig().getImage(src);
	            } catch (BmpFormatException e) {
	            	// image stays unresolved
	            }
        	}
        }
        
		if(image != null){
			boolean link = false;
			int bi1 = -1;
	     
			// Alt text, falling back to the title; it serves as the link feature text and is
			// passed to drawImage.
			String att = element.getDocument().getAttribute("alt", element.getDocument().getAttribute("title", null));
	        // A linkable box with an href opens a link box before the image; the link target falls
	        // back to the alt text, and drawBox closes it afterwards.
	        if (isLinkable((LayoutState)renderer)) {
	        	AttributeValue value = element.getDocument().getAttributeValue("href");
	
	        	if (value != null) {
		        	String feature = getLinkTarget((LayoutState)renderer);
	        		if(feature==null)
	        			feature = att;
	        		renderer.drawLinkBox(value.toString(), true, feature, getOuterHeight(), getBaselineOffset(), bi1, form(), null);
	        		link=true;
	        	}
	        }

	        // Only invisible renderers draw an SVG as a custom tag, in a square box as wide as the
	        // container; otherwise SVG and raster images both go through drawImage.
	        if(!renderer.isVisible2() && image.getType() == CachedImage.ImageType.SVG){
	        	try {
	        		if(svgTag==null)
	        			svgTag = image.fileCache.getTagHandler("svg").getInstance(new String(image.getEncodedData()), getElement().getContext().getPaint());
					renderer.drawCustomTag(new FloatBox(biPre, new FloatSize(containerWidth, containerWidth)), svgTag, getHeight2(), getContentHeight());
				} catch (BmpFormatException e) {
					// SVG is skipped
				}
        	}else{
				String convert = null;
        		// The "data-rtf-convert" hint is read only for inline renderers.
        		if(renderer.isInline()){
        			AttributeValue attr = this.element.getDocument().getAttributeValue("data-rtf-convert");
        			if (attr != null)
        				convert = attr.toString();
        		}
        		
	        	// A visible block-display image is wrapped in drawBlock and endBlock.
	        	if(renderer.isVisible2() && this.element.getCss()==CssDisplay.BLOCK){
					renderer.drawBlock(null, this.element.getStyle(), isNestedInContainer() || this.element.isRtl());
				}
	            renderer.drawImage(image, (int)biPre.getX(), (int)biPre.getY(), (int)getHeight2(), getContentHeight(),
	            		getImageIndex(renderer), getLinkTarget((LayoutState)renderer), att, form(), convert, isLinkable((LayoutState)renderer));
	        	if(renderer.isVisible2() && this.element.getCss()==CssDisplay.BLOCK){
					renderer.endBlock();
				}
        	}
	
	        if(link){
	        	renderer.drawBox(false, -1);
	        }
		}
        renderer.rowHeightOverride=-1;
        paintBorders(renderer);
        
        if(alpha<1){
        	renderer.endOpacity();
        }

		if(drawPaint){
			applyTransform(renderer);
		}
		renderer.finishInlineBox();
		renderer.finishInlineBox();
	    // Non-root renderers flush and release the image after painting.
	    if(!renderer.isRoot()){
	        if(image!=null)
	        	image.flushImage();
	        image = null;
        }
        // A cleared index makes the next paint take a fresh one from the context.
        cachedIndex = -1;
        return LineBreakResult.OK;
	}
		
	
	
    
    @Override
    public void setForm(Row inlineBox) {
        // The row supplies the baseline for painting and the font size used for vertical-align.
        this.form = inlineBox;
    }
    
	public int getImageIndex(LayoutState context) {
		// Boxes nested in a container get -1 and take no index. Otherwise the first call takes the
		// context's next index and later calls reuse it.
		if (context.isNestedInContainer())
            return -1;

        if (cachedIndex < 0) {
            cachedIndex = context.getNextIndex();
        }
        return cachedIndex;
    }

	@Override
	public char getFirstChar() {
		return ' ';
	}


	@Override
	public int getVerticalOffset(LayoutState context) throws IOException {
		// Without a row the vertical offset is simply the baseline offset.
		if(form==null)
			return getBaselineOffset();
        String valign = element.getDocument().getAttribute("vertical-align", null);
        
        float fontSize=0;
        Box box = null;
        // The font size comes from the row's child box for this box if there is one, and otherwise
        // from this element's own style.
        if(form!=null && (box = (Box)form.getChildBox(this))!=null && box.element!=null){
            fontSize=box.element.getStyle().getFontSize(context.getLineSpacing());
        }else
            fontSize=element.getStyle().getFontSize(context.getLineSpacing());
        // For middle, the result is the mean of the baseline offset and the font size when the
        // baseline is larger: 30 and 12 give 21. Otherwise it is half the font size: 12 gives 6.
        if ("middle".equalsIgnoreCase(valign) || "absmiddle".equalsIgnoreCase(valign)) {
        	if(getBaselineOffset()>fontSize)
        		return (int)((getBaselineOffset()+fontSize)/2);
        	else
        		return (int)(fontSize/2);
        }
        
        else if ("bottom".equalsIgnoreCase(valign)) {
        	return getBaselineOffset();
        }
        else if ("text-bottom".equalsIgnoreCase(valign)) {
        	return getBaselineOffset();
        }else
        if ("top".equalsIgnoreCase(valign)) {
        	// top and text-top align by the font size; every other value uses the baseline offset.
        	return (int)fontSize;
        }
        else if ("text-top".equalsIgnoreCase(valign)) {
        	return (int)fontSize;
        }
        else{
        	return getBaselineOffset();
        }
	}
	
	
	@Override
	public StringBuilder describe(int level,int shift){
		StringBuilder sb = describe(shift);
		StringBuilder sb1=new StringBuilder(sb);
		final Object tag = element==null?"anonymous":(Object)element.getTag();
		sb1.append("<").append(tag);
    	// Above level 4 the line adds the position and the fitWidth x cachedWidth size.
    	if(level>4)
    		sb1.append("> ").append(offset.getX()+left).append(", ").append(offset.getY())
    			.append(" <-").append((int)fitWidth).append("x").append(cachedWidth).append("->").append("\n");
    	else
			sb1.append(">").append("\n");
		return sb1;
	}
	
	@Override
	public void setLeft(float left) {
		this.left=left;
	}
	
	@Override
	public Box getChildBox(Box box) {
		return null;
	}
	
	@Override
	public float getLeft() {
		return left;
	}
	
	@Override
	public int getMinHeight() throws IOException {
		PageRenderer renderer = (PageRenderer)getCanvas();
		// Adds the row's left edge, the offset x, the transform's min height for root boxes and
		// the container's min height; a missing part counts as 0.
		final AbsoluteBox tm = this.isRoot()?renderer.getTransform(this):null;
		final int il = (form!=null?((int)form.bounds.getMinX()):0);
		final int rt = (offset!=null?((int)offset.getX()):0);
		return il+rt+(tm==null?0:tm.getMinHeight())+this.getContainer().getMinHeight();
	}

	@Override
	public float getHeight2() {
		// Holds the width chosen by render.
		return fitWidth;
	}
	
	
	
	@Override
	public float getOuterHeight() {
		// fitWidth plus the extent added in render.
		return outerWidth;
	}
	
	@Override
	public int getInlineOffset() {
		return 0;
	}


}
