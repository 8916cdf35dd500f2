/*
 * Builds a Watermark annotation whose appearance is a form XObject. The annotation dictionary
 * holds the flags, Rect and AP, while entries added through put go into the form, and getText
 * reads the form's data back. The constructor sets up the form's bounding box and resources, and
 * the CTM and coordinate overrides shape what is drawn. attachAppearance must run before writeTo
 * will write anything. Watermarks can be chained so content written to a parent is repeated in its
 * child, which can take the parent's Resources and Group through inheritFromParent.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import com.melvatro.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Watermark extends PageBuilder {

	public PdfArray annotations;
	/**
	 * Stored as AP; its N entry is set only by attachAppearance.
	 */
	public PdfDictionary appearance;	
	private float offsetX;
	private float offsetY;	
	private float rotation;
	/**
	 * Extra scale factor, multiplied with scale in applyDefaultCTM.
	 */
	private float scale2;
	private Watermark parentWatermark;
	/**
	 * Set by chainTo on the parent; appendText and writeContent forward through this link.
	 */
	private Watermark childWatermark;
	private PdfDictionary resourceHolder;
	/**
	 * Set by attachAppearance; writeTo writes nothing while it is false.
	 */
	public boolean finished;

	public Watermark(PdfReader reader, PageSize pageSize, float scale, boolean landscape,
			float offsetX, float offsetY, float rotation, float scale2,
			boolean isPrintable, boolean visible,
			PdfContext options) {
		super(reader);
		// Annotation flags: 4 is Print and 32 is NoView, so a printable hidden watermark gets 36.
		int flags=0;
		if (isPrintable) flags|=4;
		if (!visible) flags|=32; //No view
		pageWidth = pageSize.width;
		pageHeight = pageSize.height;
		this.scale2 = scale2;
		this.landscape = landscape;
		this.scale = scale;
		this.options = options;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.rotation = rotation;
		// putEntry writes to the annotation dictionary itself, while put is redirected to the
		// form.
		putEntry("Type", new PdfName("Annot"));
		putEntry("Subtype", new PdfName("Watermark"));
		putEntry("F", new PdfNumber(flags));
		appearance = new PdfDictionary(reader); 
		putEntry("AP", appearance);		
		form = new PdfStream2(reader);
		form.putEntry("Subtype", new PdfName("Form"));
		float width = pageWidth;
		float height = pageHeight;
		// Landscape swaps the form size and first writes a matrix that turns content a quarter
		// turn clockwise and shifts it up by pageWidth.
		if (landscape) {
			width = pageHeight;
			height = pageWidth;
			StringBuilder cm = new StringBuilder();
			cm.append("0 -1 1 0 ");
			cm.append(0).append(" ").append(pageWidth).append(" cm\n");
			writeContent(cm.toString());
		}

		PdfArray BBox = new PdfArray(reader);		
		BBox.add(new PdfReal(0));
		BBox.add(new PdfReal(0));		
		BBox.add(new PdfReal(width));			
		BBox.add(new PdfReal(height));
		form.put("BBox", BBox);

		PdfArray Rect = new PdfArray(reader);
		Rect.add(new PdfReal(0));
		Rect.add(new PdfReal(0));		
		Rect.add(new PdfReal(width));			
		Rect.add(new PdfReal(height));
		this.putEntry("Rect",Rect);
		// The form has no Resources yet, so getResources creates an empty dictionary for ProcSet.
		PdfDictionary resources = getResources();
		procSet = new PdfArray(reader);

		resources.putEntry("ProcSet", procSet);
		procSet.add(new PdfName("PDF"));
		procSet.add(new PdfName("Text"));
		procSet.add(new PdfName("ImageB"));
		procSet.add(new PdfName("ImageC"));
		procSet.add(new PdfName("ImageI"));
	}

	/**
	 * Shares the dictionary's properties map, so a change through either object is seen by both.
	 */
	public Watermark(PdfDictionary form) {
		super(form.reader);
		this.properties = form.properties;
	}
	
	/**
	 * Copies the property map into a new HashMap but shares the appearance dictionary and form
	 * stream with the source.
	 */
	public Watermark(Watermark form) {
		super(form.reader);
		this.properties = new HashMap<String, PdfBaseObject>(form.properties);
		this.appearance = form.appearance;
		this.form = form.form;	
		options = form.options;
	}

	public void attachAppearance() {
		// Registers the form so it has an object number, then points the appearance N entry at it.
		finished = true;
		reader.addNewObject(form);		
		appearance.putEntry("N", new PdfReference(form.objectNumber,reader));	
	}

	// chain two watermarks together so any content is transferred to the chained watermark
	public void chainTo(Watermark sourceWaterMark) {
		// The source becomes the parent, and its child link makes its later appendText and
		// writeContent calls repeat here.
		parentWatermark = sourceWaterMark;
		parentWatermark.childWatermark = this;
	}

	@Override
	public void put(String key, PdfObject object) {
		// Routes entries set with put, such as Resources and Group, into the form stream rather
		// than the annotation.
		form.put(key, object);
	}

	@Override
	public final void endPaint() {}

	@Override
	public void applyCTM(boolean notInline, boolean paintMode) {
		applyDefaultCTM(notInline);
	}

	@Override
	public final void applyDefaultCTM(boolean notInline) {
		double angle1 = Math.sin( Math.toRadians( rotation ) );
		double angle2 = Math.cos( Math.toRadians( rotation ) );
		StringBuilder cmd = new StringBuilder();
		// The first matrix scales by scale * scale2 with y flipped and moves the origin to
		// (offsetX, pageHeight - offsetY). The second rotates by rotation degrees, so 90 gives 0 1
		// -1 0 0 0. Then miter joins (0 j) and projecting square caps (2 J) are set.
		cmd.append(StringUtils.formatNumber(scale * this.scale2)).append(" ").append(0).append(" ").append(0).append(" ");
		cmd.append(StringUtils.formatNumber(-scale * this.scale2)).append(" ");
		cmd.append(StringUtils.formatNumber(offsetX)).append(" ");
		cmd.append(StringUtils.formatNumber(pageHeight - offsetY)).append(" cm\n");
		cmd.append(StringUtils.formatNumber(angle2)).append(" ");
		cmd.append(StringUtils.formatNumber(angle1)).append(" ");
		cmd.append(StringUtils.formatNumber(-angle1)).append(" ");
		cmd.append(StringUtils.formatNumber(angle2)).append(" ");
		cmd.append(0).append(" ");
		cmd.append(0).append(" cm\n");
		cmd.append("0 j\n2 J\n");
		writeContent(cmd.toString());
	}

	@Override
	public void addAnnotation(Watermark annot) {
	}

	@Override
	float toPageY(float y) {
		// Measures y down from the current box top within pageHeight; outside paint mode
		// headerOffset is subtracted as well.
		float res = pageHeight - (currentBox != null ? currentBox.top : 0);
		if (!paintMode) res-=headerOffset;
		return res - y;
	}

	@Override
	float toPageX(float x) {
		return (currentBox != null ? currentBox.left : 0) + x;
	}
	
	@Override
	public String getText() throws PdfParseException {
		StringBuilder partialTasks = new StringBuilder();
		try {
			// ISO-8859-1 maps each byte to one char, so the content comes back byte for byte.
			partialTasks.append(new String(form.data, "ISO8859_1"));
		} catch (UnsupportedEncodingException e) {
		}
		return partialTasks.toString();
	}
	
	@Override
	PdfDictionary getResources() {
		PdfDictionary resources = null;
		// Type 2 is resolved as a reference and type 10 is used as a direct dictionary. Any other
		// type, or a failed resolve, returns null.
		PdfBaseObject resource = form.get("Resources");
		if (resource == null) {
			resources= new PdfDictionary(reader);
	    	form.put("Resources", resources);
		} else
		if (resource.getType()==2) { // reference
			try {
				resources = (PdfDictionary) reader.resolve((PdfObject)resource);
			} catch (PdfParseException e) {
				e.printStackTrace();
			}
		} else
		if (resource.getType() == 10) { // dictionary
			resources = (PdfDictionary)resource;			
		}
		return resources;
	}

	@Override
	public PdfArray getAnnotations() {
		if (annotations == null) annotations = new PdfArray(reader);
		return annotations;
	}

	@Override
	public void appendText(String text) {
		super.appendText(text);
		if (childWatermark != null) {
			childWatermark.appendText(text);
			}
	}
	@Override
	public void writeContent(String text) {
		super.writeContent(text);
		// Forwarding is recursive, so every watermark down a chain receives the same content.
		if (childWatermark != null) {
			childWatermark.writeContent(text);
			}
	}

	@Override
	public void flushPage() {
	}

	@Override
	public void setHeaderOffset(float headerOffset) {
		// Stores 0 whatever is passed, so these setters never shift watermark coordinates.
		this.headerOffset = 0;
	}

	@Override
	public void setFooterOffset(float footerOffset) {
		this.footerOffset = 0;
	}

	public void inheritFromParent() {
		if (parentWatermark != null) {
			// Puts the parent's Resources and Group objects into this form, passing on whatever
			// get returns, including null.
			this.put("Resources",parentWatermark.form.get("Resources"));
			this.put("Group",parentWatermark.form.get("Group"));
		}
	}
	
	@Override
	public void writeTo(PdfOutputWrapper wrapper, PdfContext options, HashMap cross, PdfEncryption.Decryptor decrypt) throws IOException {
		if (!finished) return;
		super.writeTo(wrapper, options, cross, decrypt);
	}
}
