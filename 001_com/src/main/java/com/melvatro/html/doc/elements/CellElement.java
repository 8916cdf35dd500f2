/*
 * Provides the shared base behaviour for nodes in the styled document tree: each node keeps its
 * parent, style declaration, tag and document state, and answers layout queries by reading the
 * style. Font, font size, line height and many enum or flag lookups are computed on first use and
 * then cached. The flag lookups are packed into the bits of cachedFlags so later calls skip the
 * style lookup. Tree helpers walk the parent's child vector or the subclass's child list to find
 * siblings, page-break ancestors, leading text and links. Here getChildren returns null, so the
 * child-walking helpers return early or do nothing unless a subclass supplies a child list.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssName;
import com.melvatro.css.Term;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.StyleDeclaration.FloatSide;
import com.melvatro.html.doc.StyleDeclaration.TextAlign;
import com.melvatro.html.doc.StyleDeclaration.WhiteSpaceMode;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Length.LengthType;
import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.html.parser.TagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CellElement implements DocElement {

	public final static int ALIGN_LEFT_MODE = 0
			, ALIGN_RIGHT_MODE = 1
			, ALIGN_CENTER_MODE = 2
			, ALIGN_JUSTIFY_MODE = 3;

	public static final String ALIGN_LEFT = "left";

	public static final String VALIGN_BOTTOM = "bottom";
	protected static final short TYPE_TEXT = 0,
			TYPE_BLOCK = 1,
			TYPE_INLINE = 2,
			TYPE_FLOAT = 3,
			TYPE_REPLACED = 4,
			TYPE_OTHER = 5;

	protected static final int UNSET_LENGTH = -10000;
	/**
	 * Owning container; getComputedStyle also sets it as the owner of the style.
	 */
	private ContainerNode parent;
	protected StyleDeclaration style;
	public TagInfo tagName;
	private DocumentState context;
	/**
	 * Negative means not yet computed; getFontSize fills it once with a value clamped to at least
	 * zero.
	 */
	protected float fontSize = -1;
	protected FontCacheEntry font;
	/**
	 * Cached by getLineHeight; any value at or below zero triggers recomputation, so a resolved
	 * zero height is recomputed on every call.
	 */
	protected float lineHeight = -1;
	/**
	 * Fetched once from the style by getLineHeightValue; a null result is fetched again on the
	 * next call.
	 */
	protected Length lineHeightValue;
	// bit-packed cache of values computed from the style
	protected int cachedFlags;

	/**
	 * The node joins the parent's child list as soon as it exists; a null parent leaves it
	 * detached, and setParent later does not add it to any list.
	 */
	public CellElement(ContainerNode parent, StyleDeclaration style, TagInfo tagName, DocumentState context) {
		this.parent = parent;
		this.tagName = tagName;
		this.style = style;
		this.context = context;

		if (parent != null) {
			parent.addChild(this);
		}
	}

	@Override
	public PageLayout newRenderer() {
		// Returns null when the node was built without document state.
		return context == null ? null : context.getRenderer();
	}

	@Override
	public boolean isImplicit() {
		return false;
	}

	@Override
	public CssName getStyle() {
		// Reports the display keyword of the computed style, not the declaration itself.
		return getComputedStyle().getDisplay();
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	public int getLength() {
		return 0;
	}

	@Override
	public DocumentState getContext() {
		return context;
	}

	@Override
	public ContainerNode getParent() {
		return parent;
	}

	/**
	 * Returns this node when it is itself a page-break element, otherwise the nearest page-break
	 * ancestor found by climbing parents.
	 */
	@Override
	public PageBreakElement getPageBreakAncestor() {
		DocElement d = this;
		if (this instanceof PageBreakElement) {
			return (PageBreakElement) d;
		}
		while (!((d = d.getParent()) instanceof PageBreakElement))
			;
		return (PageBreakElement) d;
	}

	@Override
	public void setParent(ContainerNode parent) {
		this.parent = parent;
	}

	/**
	 * Scans the parent's children by identity; returns null for the first child, for a node
	 * without a parent, or for one not found in its parent's list.
	 */
	@Override
	public DocElement getPreviousSibling() {
		ContainerNode parentNode = getParent();
		if (parentNode == null) {
			return null;
		}
		DocElement previous = null, temp;
		Vector children = parentNode.getChildren();
		for (int i = 0, size = children.size(); i < size; ++i) {
			temp = (DocElement) children.get(i);
			if (temp == this) {
				return previous;
			}
			previous = temp;
		}
		return null;
	}

	@Override
	public StyleDeclaration getComputedStyle() {
		style.setOwner(parent);
		return style;
	}

	/**
	 * Passes true for every node that is not an inline node, then returns whatever the document
	 * state's intern2 gives back for the stripped copy.
	 */
	public StyleDeclaration computeStyle(DocumentState context) {
		return context.intern2(style.copyStripped(!(this instanceof InlineNode)));
	}

	/**
	 * Weight bold or bolder, or a numeric weight that is a multiple of 100 above 500 such as 600
	 * or 900, sets style bit 1; italic or oblique sets bit 2. For example weight 700 with style
	 * oblique gives 3, while 550 or 500 stay regular. A forced termination from the font cache
	 * leaves the font null, so the lookup is retried on the next call.
	 */
	@Override
	public FontCacheEntry getFont() {
		if (font == null) {
			String[] ff = getComputedStyle().getStringArray("font-family");
			String fs = getComputedStyle().getStringOr("font-style", "normal");
			String fw = getComputedStyle().getStringOr("font-weight", "normal");
			int style = 0;
			if (fw.equals("bold") || fw.equals("bolder")) {
				style |= 1; // bold
			} else {
				// A weight that is neither a keyword above nor an integer, such as normal or
				// lighter, leaves the bold bit clear.
				try {
					Integer i = Integer.parseInt(fw);
					if (i.intValue() % 100 == 0 && i.intValue() > 500) {
						style |= 1; // bold
					}
				} catch (NumberFormatException nfe) {

				}
			}
			if (fs.equals("italic") || fs.equals("oblique")) {
				style |= 2; // italic
			}
			float size = getFontSize();
			try {
				font = context.getFontCache().getFontMetrics(ff, style, size, null);
			} catch (ForcedTerminationException fte) {
			}
		}
		return font;
	}

	@Override
	public float getFontSize() {
		// Negative style sizes are clamped to zero, which also makes the cached value stop further
		// recomputation.
		if (fontSize < 0) {
			fontSize = Math.max(0, getComputedStyle().getFontSizePx());
		}
		return fontSize;
	}

	@Override
	public float getDefaultWidth() {
		return getContext().getBaseFontSize();
	}

	/**
	 * Without a line-height value, or with the zero length, the height is the font's max ascent
	 * plus max descent, or 1.2 times the font size when no metrics exist. The default line height
	 * also gives 1.2 times the size, so 16px text gets 19.2. Percent and relative values multiply
	 * their stored value by the font size, e.g. 1.5 with 16px gives 24; other lengths resolve
	 * against a base of 1. Negative results are clamped to zero.
	 */
	@Override
	public float getLineHeight() {
		if (lineHeight <= 0) {
			Length len = getLineHeightValue();
			float fontSize = getFontSize();
			if (len == null || len == Length.ZERO) {
				FontCacheEntry font = getFont();
				if (font == null || font.getMetrics() == null) {
					lineHeight = getFontSize() * 1.2f;
				} else {
					lineHeight = font.getMetrics().getMaxAscent() + font.getMetrics().getMaxDescent();
				}
			} else {
				if (len == Length.DEFAULT_LINE_HEIGHT) {
					lineHeight = fontSize * 1.2f;
				} else if (len.isPercent()) {
					lineHeight = len.getValue() * fontSize;
				} else if (len.isRelative()) {
					lineHeight = len.getValue() * fontSize;
				} else {
					lineHeight = len.resolveFloat(1, this);
				}
			}
			lineHeight = Math.max(0, lineHeight);
		}
		return lineHeight;
	}

	public Length getLineHeightValue() {
		if (lineHeightValue == null) {
			lineHeightValue = getComputedStyle().getLineHeight();
		}
		return lineHeightValue;
	}

	@Override
	public Length getWidthValue() {
		Length w = getComputedStyle().getLength("width");
		return w;
	}

	@Override
	public TagInfo getTagName2() {
		return tagName;
	}

	@Override
	public String getTagNameString() {
		return tagName.toString();
	}

	@Override
	public List<DocElement> getChildren() {
		return null;
	}

	@Override
	public DocElement getNextChild(DocElement child) {
		return null;
	}

	/**
	 * Walks the children from last to first so removing by index does not shift the ones still to
	 * visit. Only inline children with no children of their own, whose style carries both a name
	 * and an id, are removed. The body element is never touched, and nodes without a child list do
	 * nothing.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void removeNamedAnchors() {
		if (getTagName2() == MarkupStrings.BODY) {
			return;
		}
		List children = getChildren();
		if (children == null) {
			return;
		}
		DocElement child;
		for (int i = children.size() - 1; i >= 0; --i) {
			child = (DocElement) children.get(i);
			if (child instanceof InlineNode) {
				if (child.getChildCount() < 1) {
					if (child.getComputedStyle().getComputedString("name") != null &&
							child.getComputedStyle().getComputedString("id") != null) {
						children.remove(i);
					}
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<DocElement> collectLinks(List<DocElement> links, BaseRenderer2 r) {
		if (links == null) {
			links = new ArrayList();
		}
		List children = getChildren();
		if (children == null) {
			return links;
		}
		DocElement child;
		for (Object value : children) {
			child = (DocElement) value;
			Term href = child.getComputedStyle().getCssName("href");
			if (href != null && r != null) {
				r.addLink(href.toString());
			}
			Term id = child.getComputedStyle().getCssName("id");
			if (id != null && r != null) {
				r.addAnchor(id.toString());
			}
			Term name = child.getComputedStyle().getCssName("name");
			if (name != null && r != null) {
				r.addAnchor(name.toString());
			}
			if (child instanceof InlineNode && !child.getComputedStyle().isPositioned()) {
				((InlineNode) child).collectLinks(links, r);
			} else {
				links.add(child);
			}
		}
		return links;
	}

	@Override
	abstract public boolean isBlock();

	/**
	 * Searches from the last index downward by identity; returns -1 when the node is not a child.
	 */
	@Override
	public int indexOfChild(DocElement child) {
		DocElement el;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			el = getChild(i);
			if (el == child) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Forwards the attribute to each child; a node without a child list ignores it.
	 */
	@Override
	public void applyAttribute(String key, String value) {
		List children = getChildren();
		if (children == null) {
			return;
		}
		for (int i = 0, size = children.size(); i < size; ++i) {
			((DocElement) children.get(i)).applyAttribute(key, value);
		}
	}

	/**
	 * Passes the renderer and attributes down to every child in order; a node without a child list
	 * does nothing.
	 */
	@Override
	public void renderChildren(PageLayout renderer, Map<String, String> attrs) {
		List children = getChildren();
		if (children == null) {
			return;
		}
		for (int i = 0, size = children.size(); i < size; ++i) {
			((DocElement) children.get(i)).renderChildren(renderer, attrs);
		}
	}

	/**
	 * A node with tag p, style text S and no children prints as <p style="S"/>; with children the
	 * slash is dropped, and implicit nodes gain a trailing IMPL marker.
	 */
	@Override
	public String toString() {
		return "<" + tagName +
				(style != null && style.toString().length() > 0 ?
						" style=\"" + style.toString() + "\"" : "") +
				(getChildCount() == 0 ? "/" : "") + ">" +
				(isImplicit() ? " IMPL" : "");
	}

	@Override
	public String toHtml(int offset) {
		StringBuilder sb = new StringBuilder().append(toString());
		if (getChildCount() > 0) {
			DocElement el, prev = null;
			for (int i = 0; i < getChildCount(); ++i) {
				el = getChild(i);
				if (el instanceof PageBreakElement ||
						el instanceof EmptyElement ||
						(!(el instanceof PageBreakElement) && (prev instanceof PageBreakElement))) {
					sb.append('\n');
				}
				sb.append(el.toHtml(offset));

				if (el instanceof PageBreakElement && i == getChildCount() - 1 ||
						el instanceof EmptyElement) {
					sb.append('\n');
				}
				prev = el;
			}
			sb.append("</").append(getTagName2()).append(">");
		}
		if (getTagName2() == MarkupStrings.BR) {
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Climbs to the nearest page-break element, including this node, and returns null if the top
	 * of the tree is reached first.
	 */
	@Override
	public BodyElement getLeadingText() {
		DocElement el = this;
		while (!(el instanceof PageBreakElement)) {
			if (el.getParent() == null) {
				return null;
			}
			el = el.getParent();
		}
		return ((CellElement) el).findLeadingText();
	}

	/**
	 * Looks backwards from the last child. A body element with non-empty text is returned, and
	 * floated or positioned children are skipped. Inline children, meaning inline nodes or those
	 * whose display text contains inline, are searched recursively. Any other child ends the
	 * search with null, and nodes that are not containers return null.
	 */
	public BodyElement findLeadingText() {
		if (!(this instanceof ContainerNode)) {
			return null;
		}
		Vector col = ((ContainerNode) this).getChildren();
		if (col == null) {
			return null;
		}
		DocElement child;
		for (int i = col.size() - 1; i >= 0; --i) {
			child = (DocElement) col.get(i);
			if (child instanceof BodyElement) {
				BodyElement bEl = ((BodyElement) child);
				if (bEl.getText().length() != 0) {
					return bEl;
				}
			} else if (child.isFloated() || child.getComputedStyle().isPositioned()) {
				continue;
			} else if (child instanceof InlineNode ||
					(child.getStyle() != null && child.getStyle().toString().indexOf("inline") >= 0)) {
				BodyElement result = ((CellElement) child).findLeadingText();
				if (result != null) {
					return result;
				}
			} else {
				return null;
			}
		}
		return null;
	}


	@Override
	public boolean isRelative() {
		return false;
	}

	@Override
	public Edges getDisplay() {
		return Edges.DEFAULT;
	}

	@Override
	public boolean isIgnorable() {
		return false;
	}


	/**
	 * Integer and Double become fixed lengths of that number, a Length is returned as is, and the
	 * auto keyword becomes an auto length of zero. Anything else, including null, becomes a fixed
	 * zero; for example Double 2.5 gives a fixed 2.5.
	 */
	public static Length parseLength(Object valueO, boolean withMAWO) {
		Length result;
		if (valueO instanceof Integer) {
			result = Length.of(LengthType.Fixed, ((Integer) valueO));
		} else if (valueO instanceof Double) {
			result = Length.of(LengthType.Fixed, ((Double) valueO).floatValue());
		} else if (valueO instanceof Length) {
			result = (Length) valueO;
		} else if (valueO == CssName.auto) {
			result = Length.of(LengthType.Auto, 0);
		} else {
			result = Length.of(LengthType.Fixed, 0);
		}
		return result;
	}

	/**
	 * Position code 1 is relative.
	 */
	@Override
	public boolean isRelativePosition() {
		return getPositionType() == 1;
	}

	/**
	 * Position code 2 covers absolute, fixed and sticky, but not relative.
	 */
	@Override
	public boolean isRelativeOrAbsolute() {
		return getPositionType() == 2;
	}

	/**
	 * Codes are 0 for any other position, 1 for relative and 2 for absolute, fixed or sticky,
	 * cached in bits 10 and 11 with bit 12 marking the cache as filled. For example absolute
	 * stores 6 shifted left by 10, and a later call reads back 6 & 3 = 2.
	 */
	public int getPositionType() {
		int result = 0;
		if ((cachedFlags >>> 10 & 7) == 0) {
			Object value = getComputedStyle().getDeclared("position");
			if (value == CssName.relative) {
				result++;
			} else if (value == CssName.absolute || value == CssName.fixed || value == CssName.sticky) {
				result += 2;
			}
			cachedFlags |= ((result + 4) << 10);
		} else {
			result = (cachedFlags >>> 10) & 3;
		}
		return result;
	}

	/**
	 * Caches whether the computed style uses a vertical writing mode: bit 23 holds the answer and
	 * bit 25 marks it as computed.
	 */
	public boolean hasBreakInside() {
		int flags = 0;
		if (((cachedFlags >>> 23) & 7) == 0) {
			if (getComputedStyle().isVerticalWritingMode()) {
				flags++;
			}
			cachedFlags |= ((flags + 4) << 23);
		} else {
			flags = (cachedFlags >>> 23) & 1;
		}
		return flags > 0;
	}

	@Override
	public Term getPageBreakBefore() {
		return getComputedStyle().getCssName("page-break-before");
	}

	@Override
	public Term getPageBreakAfter() {
		return getComputedStyle().getCssName("page-break-after");
	}

	/**
	 * Returns false when both horizontal offsets or both vertical offsets are auto. It returns
	 * true only when at least one of left or right and one of top or bottom is set.
	 */
	@Override
	public boolean hasFlexibleSize() {
		Length left = getComputedStyle().getLength("left");
		Length right = getComputedStyle().getLength("right");
		Length top = getComputedStyle().getLength("top");
		Length bottom = getComputedStyle().getLength("bottom");
		if ((left.isAuto() && right.isAuto()) ||
				(top.isAuto() && bottom.isAuto())) {
			return false;
		}
		return true;
	}


	/**
	 * Caches whether the computed style is right-to-left: bit 8 holds the answer and bit 9 marks
	 * it as computed, so the style is read only once.
	 */
	@Override
	public boolean isHidden() {
		int flags = 0;
		if (((cachedFlags >>> 8) & 3) == 0) {
			if (getComputedStyle().isRtl()) {
				flags++;
			}
			cachedFlags |= ((flags + 2) << 8);
		} else {
			flags = (cachedFlags >>> 8) & 1;
		}
		return flags > 0;
	}

	@Override
	public boolean isTextNode() {
		return false;
	}

	/**
	 * Whitespace modes are cached as codes 1 to 6 in bits 13 to 15. A mode outside the switch
	 * stores 0, so its value is read from the style again on every call.
	 */
	@Override
	public WhiteSpaceMode getWhiteSpace() {
		if (((cachedFlags >>> 13) & 7) == 0) {
			int flags = 0;
			WhiteSpaceMode result = getComputedStyle().getWhiteSpace();
			switch (result) {
				case Normal:
					flags = 1;
					break;
				case Pre:
					flags = 2;
					break;
				case Nowrap:
					flags = 3;
					break;
				case PreWrap:
					flags = 4;
					break;
				case PreLine:
					flags = 5;
					break;
				case BreakSpaces:
					flags = 6;
					break;
				default:
					flags = 0;
			}

			cachedFlags |= (flags << 13);
			return result;
		} else {
			switch ((cachedFlags >>> 13) & 7) {
				case 1:
					return WhiteSpaceMode.Normal;
				case 2:
					return WhiteSpaceMode.Pre;
				case 3:
					return WhiteSpaceMode.Nowrap;
				case 4:
					return WhiteSpaceMode.PreWrap;
				case 5:
					return WhiteSpaceMode.PreLine;
				case 6:
					return WhiteSpaceMode.BreakSpaces;
				default:
					return WhiteSpaceMode.Normal;
			}
		}
	}

	/**
	 * Text alignment is cached as codes 1 to 8 in the four bits 16 to 19, with 0 meaning not yet
	 * cached; for example Center stores 6 and is decoded back to Center.
	 */
	@Override
	public TextAlign getTextAlign() {
		if (((cachedFlags >>> 16) & 15) == 0) {
			int flags = 0;
			TextAlign result = getComputedStyle().getTextAlign();
			switch (result) {
				case Unset:
					flags = 1;
					break;
				case Start:
					flags = 2;
					break;
				case End:
					flags = 3;
					break;
				case Left:
					flags = 4;
					break;
				case Right:
					flags = 5;
					break;
				case Center:
					flags = 6;
					break;
				case Justify:
					flags = 7;
					break;
				case MatchParent:
					flags = 8;
					break;
				default:
					flags = 0;
			}

			cachedFlags |= (flags << 16);
			return result;
		} else {
			switch ((cachedFlags >>> 16) & 15) {
				case 1:
					return TextAlign.Unset;
				case 2:
					return TextAlign.Start;
				case 3:
					return TextAlign.End;
				case 4:
					return TextAlign.Left;
				case 5:
					return TextAlign.Right;
				case 6:
					return TextAlign.Center;
				case 7:
					return TextAlign.Justify;
				case 8:
					return TextAlign.MatchParent;
				default:
					return TextAlign.Unset;
			}
		}
	}


	/**
	 * Unset is replaced by the caller's default; any other alignment, including Start or
	 * MatchParent, is returned as is.
	 */
	@Override
	public TextAlign resolveTextAlign(TextAlign defaultValue) {
		TextAlign result = getTextAlign();
		if (result == TextAlign.Unset) {
			return defaultValue;
		} else {
			return result;
		}
	}

	/**
	 * Float sides are cached as codes 1 to 5 in bits 20 to 22, with 0 meaning not yet cached.
	 */
	@Override
	public FloatSide getFloat() {
		if (((cachedFlags >> 20) & 7) == 0) {
			int flags = 0;
			FloatSide result = getComputedStyle().getFloat();
			switch (result) {
				case None:
					flags = 1;
					break;
				case Left:
					flags = 2;
					break;
				case Right:
					flags = 3;
					break;
				case InlineStart:
					flags = 4;
					break;
				case InlineEnd:
					flags = 5;
					break;
				default:
					flags = 0;
			}

			cachedFlags |= (flags << 20);
			return result;
		} else {
			switch ((cachedFlags >> 20) & 7) {
				case 1:
					return FloatSide.None;
				case 2:
					return FloatSide.Left;
				case 3:
					return FloatSide.Right;
				case 4:
					return FloatSide.InlineStart;
				case 5:
					return FloatSide.InlineEnd;
				default:
					return FloatSide.None;
			}
		}
	}

	/**
	 * Every side other than None counts as floated.
	 */
	@Override
	public boolean isFloated() {
		FloatSide floatSide = getFloat();
		if (floatSide == FloatSide.Left || floatSide == FloatSide.Right) {
			return true;
		}
		if (floatSide == FloatSide.InlineStart) {
			return true;
		}
		return floatSide == FloatSide.InlineEnd;
	}

	/**
	 * Caches the style's text decoration flags in bits 0 to 2, with bit 3 marking them as
	 * computed; the answer is the low three bits.
	 */
	public int getFlags() {
		if ((cachedFlags & 15) == 0) {
			int flags = getComputedStyle().getTextDecorationFlags();
			cachedFlags |= (flags + 8);
		}
		return (cachedFlags & 7);
	}


	/**
	 * Bits 26 to 29 hold the flags and bit 30 marks them as computed. For word-break, 1 is
	 * break-all and 2 is keep-all; 4 is overflow-wrap break-word and 8 is word-wrap break-word.
	 * For example keep-all with overflow-wrap break-word gives 6.
	 */
	public int getWordBreak() {
		int flags = 0;
		if (((cachedFlags >>> 26) & 31) == 0) {
			String value = getComputedStyle().getWordBreak();
			if (value != null) {
				if ("break-all".equalsIgnoreCase(value)) {
					flags += 1;
				} else if ("keep-all".equalsIgnoreCase(value)) {
					flags += 2;
				}
			}

			if ("break-word".equalsIgnoreCase(getComputedStyle().getOverflowWrap())) {
				flags += 4;
			}

			if ("break-word".equalsIgnoreCase(getComputedStyle().getWordWrap())) {
				flags += 8;
			}
			cachedFlags |= ((flags + 16L) << 26);
		} else {
			flags = (cachedFlags >>> 26) & 15;
		}
		return flags;
	}

	/**
	 * Break-all is checked first; with flag 6 from keep-all plus overflow-wrap the result is
	 * keep-all.
	 */
	public String getWordBreakValue() {
		int flags = getWordBreak();
		if ((flags & 1) != 0) {
			return "break-all";
		}
		if ((flags & 2) != 0) {
			return "keep-all";
		}

		return "normal";
	}

	/**
	 * Reads bit 4 of the shared word-break cache, so the style is only consulted on first use.
	 */
	public String getOverflowWrap() {
		int flags = getWordBreak();
		if ((flags & 4) != 0) {
			return "break-word";
		}

		return "normal";

	}

	/**
	 * Reads bit 8 of the same word-break cache.
	 */
	public String getWordWrap() {
		int flags = getWordBreak();
		if ((flags & 8) != 0) {
			return "break-word";
		}

		return "normal";

	}

	/**
	 * Uppercase, lowercase and capitalize are stored as 1, 2 and 4 in bits 4 to 6, with bit 7
	 * marking the cache as computed; any other value, or none, gives 0.
	 */
	public int getTextTransformFlags() {
		int flags = 0;
		if (((cachedFlags >>> 4) & 15) == 0) {
			String value = getComputedStyle().getTextTransform();
			if (value != null) {
				if ("uppercase".equalsIgnoreCase(value)) {
					flags++;
				} else if ("lowercase".equalsIgnoreCase(value)) {
					flags += 2;
				} else if ("capitalize".equalsIgnoreCase(value)) {
					flags += 4;
				}
			}

			cachedFlags |= ((flags + 8) << 4);
		} else {
			flags = (cachedFlags >> 4) & 7;
		}
		return flags;
	}

	/**
	 * Fills the cache first if needed, then decodes it; at most one flag is ever set, so the order
	 * of the checks does not change the result.
	 */
	public String getTextTransformValue() {
		if (((cachedFlags >> 4) & 15) == 0) {
			getTextTransformFlags();
		}
		int flags = (cachedFlags >> 4) & 7;
		if (flags > 0) {
			if ((flags & 1) != 0) {
				return "uppercase";
			}
			if ((flags & 2) != 0) {
				return "lowercase";
			}
			if ((flags & 4) != 0) {
				return "capitalize";
			}
		}

		return "normal";

	}

}
