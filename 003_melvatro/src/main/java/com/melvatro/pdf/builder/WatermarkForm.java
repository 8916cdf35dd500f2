/*
 * Acts as a page, but is an annotation dictionary with subtype Watermark. Its drawing goes into a
 * Form stream that becomes the annotation's normal appearance. Content written to a form is also
 * passed to its linked child, so forms chained with linkChild repeat the same drawing, and
 * inheritResources lets a child reuse its parent's Resources and Group. A form writes nothing
 * until enable() has stored the stream and set AP/N. Clipping, annotation, and offset hooks from
 * PdfPage are disabled here.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSecurity;
import com.melvatro.pdf.parser.PdfWriterBase;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfItem;
import com.melvatro.pdf.parser.obj.PdfLazyObject;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import static com.melvatro.util.FormatUtil.formatNumber;

public class WatermarkForm extends PdfPage {

	public PdfDictionary2 appearance;
	private PdfDictionary2 extraDict;
	public PdfArray annotArray;
	private float offsetX;
	private float offsetY;
	private float rotation;
	private float baseScale;
	private WatermarkForm parent;
	private WatermarkForm child;
	public boolean enabled;


	public WatermarkForm(ObjectStore os, PageSize pageSize, float scale, boolean landscape, float offsetX, float offsetY, float rotation, float baseScale, boolean hidden, boolean printable, PdfWriterBase writer) {
		super(os);
		// annotation flags: 4 = print, 0x20 = no view
		int flag = 0;
		if (hidden) {
			flag |= 4;
		}
		if (!printable) {
			flag |= 0x20;
		}

		pageWidth = pageSize.width;
		pageHeight = pageSize.height;
		this.baseScale = baseScale;
		this.rotated = landscape;
		this.scale = scale;

		this.writer = writer;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.rotation = rotation;
		set("Type", new PdfName("Annot"));
		set("Subtype", new PdfName("Watermark"));
		set("F", new PdfNumber(flag));
		appearance = new PdfDictionary2(os);
		set("AP", appearance);
		contentStream = new PdfStream(os);
		contentStream.set("Subtype", new PdfName("Form"));
		float resW = pageWidth;
		float resH = pageHeight;
		// For landscape, BBox and Rect swap width and height, and the matrix maps (x, y) to (y,
		// pageWidth - x). An A4 page of 595 by 842 then gets BBox [0 0 842 595].
		if (rotated) {
			resW = pageHeight;
			resH = pageWidth;
			final StringBuilder sb = new StringBuilder();
			sb
				.append("0 -1 1 0 ")
				.append(0).append(" ")
				.append(pageWidth).append(" cm\n")
			;
			writeContent(sb.toString());
		}

		final PdfArray bbox = new PdfArray(os);
		bbox.add(new PdfReal(0f));
		bbox.add(new PdfReal(0f));
		bbox.add(new PdfReal(resW));
		bbox.add(new PdfReal(resH));
		contentStream.put("BBox", bbox);

		final PdfArray rect = new PdfArray(os);
		rect.add(new PdfReal(0f));
		rect.add(new PdfReal(0f));
		rect.add(new PdfReal(resW));
		rect.add(new PdfReal(resH));
		set("Rect", rect);


		// This creates the Resources dictionary inside the fresh content stream, so ProcSet lands
		// there and not on the annotation.
		final PdfDictionary2 pageResources = getResources();
		procSet = new PdfArray(os);
		pageResources.set("ProcSet", procSet);
		procSet.add(new PdfName("PDF"));
		procSet.add(new PdfName("Text"));
		procSet.add(new PdfName("ImageB"));
		procSet.add(new PdfName("ImageC"));
		procSet.add(new PdfName("ImageI"));
	}

	// copying constructor
	public WatermarkForm(WatermarkForm source) {
		super(source.objectStore);
		this.entries = new HashMap<>(source.entries);
		this.appearance = source.appearance;
		this.contentStream = source.contentStream;
		this.writer = source.writer;

	}

	/**
	 * This shares the dictionary's entries map itself, so a change through either object is seen
	 * by both.
	 */
	public WatermarkForm(PdfDictionary2 dict) {
		super(dict.objectStore);
		this.entries = dict.entries;
	}


	/**
	 * The stream is added to the store before its objectNumber is used for the N reference.
	 */
	public void enable() {
		this.enabled = true;
		objectStore.addObject(contentStream);
		appearance.set("N", new PdfIndirectReference(contentStream.objectNumber, objectStore));
	}

	/**
	 * Call this on the new form, passing the form it should follow. After that, content written to
	 * p is passed on to this form.
	 */
	public void linkChild(WatermarkForm p) {
		parent = p;
		p.child = this;
	}

	/**
	 * put targets the form stream, while set writes keys of the annotation dictionary itself.
	 */
	@Override
	public void put(String key, PdfLazyObject item) {
		contentStream.put(key, item);
	}


	@Override
	public final void clipToMargins() {
	}

	@Override
	public void setBaseMatrix(boolean noclip, boolean noBackground) {
		setBaseMatrixNoRotate(noclip);
	}

	@Override
	public final void setBaseMatrixNoRotate(boolean noclip) {
		// First cm scales by scale*baseScale with y flipped and moves the origin to (offsetX,
		// pageHeight - offsetY). For example, scale 1, baseScale 0.75, offsets 10 and 20, and
		// height 842 give 0.75 0 0 -0.75 10 822. Then the form is rotated by rotation degrees: 90
		// gives 0 1 -1 0 0 0. Then line join 0 and cap 2 are set.
		final double rads = Math.toRadians(rotation);
		final double sin = Math.sin(rads);
		final double cos = Math.cos(rads);

		final StringBuilder sb = new StringBuilder();
		sb
		.append(formatNumber(scale * baseScale)).append(" 0 0 ")
		.append(formatNumber(-scale * baseScale)).append(" ")
		.append(formatNumber(offsetX)).append(" ")
		.append(formatNumber(pageHeight - offsetY)).append(" cm\n");
		;

		sb
				.append(formatNumber(cos)).append(" ").append(formatNumber(sin)).append(" ")
				.append(formatNumber(-sin)).append(" ").append(formatNumber(cos)).append(" ")
				.append(0).append(" ")
				.append(0).append(" cm\n")
		;
		sb.append("0 j\n2 J\n");
		writeContent(sb.toString());
	}

	@Override
	public void addAnnotation(WatermarkForm item) {
	}

	@Override
	float toPageY(float y) {
		// With pageHeight 842, top margin 36, bottomOffset 0 and y 100, the result is 706.
		return pageHeight - (margins != null ? margins.top : 0) - (inBackground ? 0 : bottomOffset) - y;
	}

	@Override
	float toPageX(float x) {
		return x + (margins != null ? margins.left : 0);
	}

	@Override
	public String getContentText() throws PdfException {
		final StringBuilder sb = new StringBuilder();
		try {
			// Each byte becomes one char. ISO-8859-1 must be supported by every Java platform, so
			// the empty catch is not reached.
			sb.append(new String(contentStream.data, "ISO8859_1"));
		} catch (UnsupportedEncodingException e) {
		}
		return sb.toString();
	}

	@Override
	PdfDictionary2 getResources() {
		PdfDictionary2 result = null;
		final PdfItem item = contentStream.get("Resources");
		if (item == null) {
			result = new PdfDictionary2(objectStore);
			contentStream.put("Resources", result);
		} else {
			// 2: indirect reference, 10: direct dictionary
			if (item.getType() == 2) {
				// If resolving fails, or the item is neither type, this returns null.
				try {
					result = ((PdfDictionary2) objectStore.resolve((PdfLazyObject) item));
				} catch (PdfException e) {
					e.printStackTrace();
				}
			} else if (item.getType() == 10) {
				result = ((PdfDictionary2) item);
			}
		}
		return result;
	}

	@Override
	public PdfArray getAnnotations() {
		if (annotArray == null) {
			annotArray = new PdfArray(objectStore);
		}
		return annotArray;
	}

	@Override
	public void appendContent(String content) {
		super.appendContent(content);
		if (child != null) {
			child.appendContent(content);
		}
	}

	@Override
	public void writeContent(String content) {
		super.writeContent(content);
		if (child != null) {
			child.writeContent(content);
		}
	}

	@Override
	public void prependClip() {
	}


	/**
	 * The value is ignored, so the offset stays 0 for these forms.
	 */
	@Override
	public void setBottomOffset(float value) {
		bottomOffset = 0f;
	}

	@Override
	public void setTopOffset(float value) {
		topOffset = 0f;
	}

	/**
	 * Uses the parent's own Resources and Group items, so this form shares the parent's resource
	 * objects.
	 */
	public void inheritResources() {
		if (parent != null) {
			put("Resources", parent.contentStream.get("Resources"));
			put("Group", parent.contentStream.get("Group"));
		}
	}

	@Override
	public void write(PdfOutput output, PdfWriterBase writer, HashMap crSet, PdfSecurity.PdfDecryptor decryptor) throws IOException {
		if (!enabled) {
			return;
		}
		super.write(output, writer, crSet, decryptor);
	}
}
