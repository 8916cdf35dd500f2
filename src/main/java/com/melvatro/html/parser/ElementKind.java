/*
 * Builds a static table at class initialization that maps each lower-case tag name to one shared
 * HtmlElement, and exposes each entry as a constant for identity comparison. Every constant is
 * made by def, which creates the definition and registers it under its toString() key, so the
 * constant and a later lookup of the same name give the same object. Alias constants point to
 * existing definitions and add no entries. For a name the table lacks, lookup creates and
 * registers an inline definition once, so unknown tags also end up with a single shared object.
 */
package com.melvatro.html.parser;

import com.melvatro.util.Base;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The tag table: one shared definition per HTML tag and per tag of the project's own markup, looked up by
 * lower-case name. Definitions are compared by identity. The tree builders extend this class so they can name
 * the tags without a qualifier.
 * <p>
 * Flags, in the order of the {@link HtmlElement} constructor: empty (void element), end tag omissible,
 * nests (an open element of the same kind is not closed when another starts), block, not inline,
 * preformatted.
 */
public class ElementKind extends Base {

	/**
	 * Must stay declared above every def call, because static fields initialize in text order and
	 * def would otherwise put into a null map and fail with NullPointerException.
	 */
	private static final ConcurrentHashMap<String, HtmlElement> TAGS = new ConcurrentHashMap<>();

	/**
	 * Takes one block flag and passes it twice, so block and not-inline are always equal for the
	 * tags defined here; each flag is given as 1 or 0.
	 */
	private static HtmlElement def(String name, int empty, int omissible, int nests, int block, int pre) {
		HtmlElement tag = new HtmlElement(name, empty, omissible, nests, block, block, pre);
		// put replaces any earlier entry for the key, so each name must be defined once; a second
		// def would leave the first constant out of the table and out of step with lookup.
		TAGS.put(tag.toString(), tag);
		return tag;
	}

	// Head content: the names checked by HtmlElement.isHeadElement().
	public static final HtmlElement HTML = def("html", 0, 1, 0, 1, 0);
	/**
	 * Of this group, only HTML, HEAD and BODY have an omissible end tag, and only META, LINK and
	 * BASE are void.
	 */
	public static final HtmlElement HEAD = def("head", 0, 1, 0, 1, 0);
	public static final HtmlElement BODY = def("body", 0, 1, 0, 1, 0);
	public static final HtmlElement TITLE = def("title", 0, 0, 0, 1, 0);
	public static final HtmlElement META = def("meta", 1, 0, 0, 1, 0);
	public static final HtmlElement LINK = def("link", 1, 0, 0, 1, 0);
	public static final HtmlElement STYLE = def("style", 0, 0, 0, 1, 0);
	public static final HtmlElement SCRIPT = def("script", 0, 0, 0, 1, 0);
	public static final HtmlElement BASE = def("base", 1, 0, 0, 1, 0);
	public static final HtmlElement NOSCRIPT = def("noscript", 0, 0, 0, 1, 0);

	// Blocks that may nest.
	public static final HtmlElement DIV = def("div", 0, 0, 1, 1, 0);
	public static final HtmlElement BLOCKQUOTE = def("blockquote", 0, 0, 1, 1, 0);
	public static final HtmlElement CENTER = def("center", 0, 0, 1, 1, 0);
	public static final HtmlElement ADDRESS = def("address", 0, 0, 1, 1, 0);
	public static final HtmlElement SECTION = def("section", 0, 0, 1, 1, 0);
	public static final HtmlElement ARTICLE = def("article", 0, 0, 1, 1, 0);
	public static final HtmlElement ASIDE = def("aside", 0, 0, 1, 1, 0);
	public static final HtmlElement NAV = def("nav", 0, 0, 1, 1, 0);
	public static final HtmlElement HEADER = def("header", 0, 0, 1, 1, 0);
	public static final HtmlElement FOOTER = def("footer", 0, 0, 1, 1, 0);
	public static final HtmlElement MAIN = def("main", 0, 0, 1, 1, 0);
	public static final HtmlElement FIGURE = def("figure", 0, 0, 1, 1, 0);
	public static final HtmlElement FIGCAPTION = def("figcaption", 0, 0, 1, 1, 0);
	public static final HtmlElement FIELDSET = def("fieldset", 0, 0, 1, 1, 0);
	/**
	 * LEGEND and SUMMARY are the two blocks in this group that do not nest, so a new one closes an
	 * open one of its kind.
	 */
	public static final HtmlElement LEGEND = def("legend", 0, 0, 0, 1, 0);
	public static final HtmlElement DETAILS = def("details", 0, 0, 1, 1, 0);
	public static final HtmlElement SUMMARY = def("summary", 0, 0, 0, 1, 0);
	public static final HtmlElement UL = def("ul", 0, 0, 1, 1, 0);
	public static final HtmlElement OL = def("ol", 0, 0, 1, 1, 0);
	public static final HtmlElement DL = def("dl", 0, 0, 1, 1, 0);
	public static final HtmlElement MENU = def("menu", 0, 0, 1, 1, 0);
	public static final HtmlElement DIR = def("dir", 0, 0, 1, 1, 0);
	/**
	 * TABLE nests, so a table started inside an open table does not close it.
	 */
	public static final HtmlElement TABLE = def("table", 0, 0, 1, 1, 0);

	// Blocks whose end tag may be left out: a new one closes the open one.
	public static final HtmlElement P = def("p", 0, 1, 0, 1, 0);
	/**
	 * The headings, FORM, PRE, XMP and LISTING keep their end tags (omissible is 0), and none of
	 * them nests.
	 */
	public static final HtmlElement H1 = def("h1", 0, 0, 0, 1, 0);
	public static final HtmlElement H2 = def("h2", 0, 0, 0, 1, 0);
	public static final HtmlElement H3 = def("h3", 0, 0, 0, 1, 0);
	public static final HtmlElement H4 = def("h4", 0, 0, 0, 1, 0);
	public static final HtmlElement H5 = def("h5", 0, 0, 0, 1, 0);
	public static final HtmlElement H6 = def("h6", 0, 0, 0, 1, 0);
	public static final HtmlElement LI = def("li", 0, 1, 0, 1, 0);
	public static final HtmlElement DT = def("dt", 0, 1, 0, 1, 0);
	public static final HtmlElement DD = def("dd", 0, 1, 0, 1, 0);
	public static final HtmlElement CAPTION = def("caption", 0, 1, 0, 1, 0);
	public static final HtmlElement COLGROUP = def("colgroup", 0, 1, 0, 1, 0);
	public static final HtmlElement THEAD = def("thead", 0, 1, 0, 1, 0);
	public static final HtmlElement TBODY = def("tbody", 0, 1, 0, 1, 0);
	public static final HtmlElement TFOOT = def("tfoot", 0, 1, 0, 1, 0);
	public static final HtmlElement TR = def("tr", 0, 1, 0, 1, 0);
	public static final HtmlElement TD = def("td", 0, 1, 0, 1, 0);
	public static final HtmlElement TH = def("th", 0, 1, 0, 1, 0);
	public static final HtmlElement FORM = def("form", 0, 0, 0, 1, 0);
	/**
	 * PRE, XMP and LISTING are the blocks with the preformatted flag; TEXTAREA is the only inline
	 * tag with it.
	 */
	public static final HtmlElement PRE = def("pre", 0, 0, 0, 1, 1);
	public static final HtmlElement XMP = def("xmp", 0, 0, 0, 1, 1);
	public static final HtmlElement LISTING = def("listing", 0, 0, 0, 1, 1);

	// Void elements.
	public static final HtmlElement HR = def("hr", 1, 0, 0, 1, 0);
	/**
	 * Of the void tags only HR and COL are blocks; the rest, BR included, are inline.
	 */
	public static final HtmlElement BR = def("br", 1, 0, 0, 0, 0);
	public static final HtmlElement WBR = def("wbr", 1, 0, 0, 0, 0);
	public static final HtmlElement IMG = def("img", 1, 0, 0, 0, 0);
	public static final HtmlElement INPUT = def("input", 1, 0, 0, 0, 0);
	public static final HtmlElement COL = def("col", 1, 0, 0, 1, 0);
	public static final HtmlElement AREA = def("area", 1, 0, 0, 0, 0);
	public static final HtmlElement PARAM = def("param", 1, 0, 0, 0, 0);
	public static final HtmlElement EMBED = def("embed", 1, 0, 0, 0, 0);
	public static final HtmlElement SOURCE = def("source", 1, 0, 0, 0, 0);
	public static final HtmlElement TRACK = def("track", 1, 0, 0, 0, 0);
	public static final HtmlElement BASEFONT = def("basefont", 1, 0, 0, 0, 0);
	public static final HtmlElement FRAME = def("frame", 1, 0, 0, 0, 0);

	// Inline elements.
	public static final HtmlElement A = def("a", 0, 0, 0, 0, 0);
	/**
	 * Most inline tags nest; A, LABEL, BUTTON, SELECT, OPTGROUP, OPTION, TEXTAREA, IFRAME, MAP and
	 * TEMPLATE do not, so a new one closes an open one of its kind.
	 */
	public static final HtmlElement SPAN = def("span", 0, 0, 1, 0, 0);
	public static final HtmlElement FONT = def("font", 0, 0, 1, 0, 0);
	public static final HtmlElement B = def("b", 0, 0, 1, 0, 0);
	public static final HtmlElement I = def("i", 0, 0, 1, 0, 0);
	public static final HtmlElement U = def("u", 0, 0, 1, 0, 0);
	public static final HtmlElement S = def("s", 0, 0, 1, 0, 0);
	public static final HtmlElement STRIKE = def("strike", 0, 0, 1, 0, 0);
	public static final HtmlElement EM = def("em", 0, 0, 1, 0, 0);
	public static final HtmlElement STRONG = def("strong", 0, 0, 1, 0, 0);
	public static final HtmlElement SMALL = def("small", 0, 0, 1, 0, 0);
	public static final HtmlElement BIG = def("big", 0, 0, 1, 0, 0);
	public static final HtmlElement SUB = def("sub", 0, 0, 1, 0, 0);
	public static final HtmlElement SUP = def("sup", 0, 0, 1, 0, 0);
	public static final HtmlElement CODE = def("code", 0, 0, 1, 0, 0);
	public static final HtmlElement TT = def("tt", 0, 0, 1, 0, 0);
	public static final HtmlElement KBD = def("kbd", 0, 0, 1, 0, 0);
	public static final HtmlElement SAMP = def("samp", 0, 0, 1, 0, 0);
	public static final HtmlElement VAR = def("var", 0, 0, 1, 0, 0);
	public static final HtmlElement CITE = def("cite", 0, 0, 1, 0, 0);
	public static final HtmlElement DFN = def("dfn", 0, 0, 1, 0, 0);
	public static final HtmlElement ABBR = def("abbr", 0, 0, 1, 0, 0);
	public static final HtmlElement ACRONYM = def("acronym", 0, 0, 1, 0, 0);
	public static final HtmlElement Q = def("q", 0, 0, 1, 0, 0);
	public static final HtmlElement MARK = def("mark", 0, 0, 1, 0, 0);
	public static final HtmlElement INS = def("ins", 0, 0, 1, 0, 0);
	public static final HtmlElement DEL = def("del", 0, 0, 1, 0, 0);
	public static final HtmlElement NOBR = def("nobr", 0, 0, 1, 0, 0);
	public static final HtmlElement BDO = def("bdo", 0, 0, 1, 0, 0);
	public static final HtmlElement BDI = def("bdi", 0, 0, 1, 0, 0);
	public static final HtmlElement TIME = def("time", 0, 0, 1, 0, 0);
	public static final HtmlElement LABEL = def("label", 0, 0, 0, 0, 0);
	public static final HtmlElement BUTTON = def("button", 0, 0, 0, 0, 0);
	public static final HtmlElement SELECT = def("select", 0, 0, 0, 0, 0);
	/**
	 * OPTGROUP and OPTION are the only inline tags whose end tag may be left out.
	 */
	public static final HtmlElement OPTGROUP = def("optgroup", 0, 1, 0, 0, 0);
	public static final HtmlElement OPTION = def("option", 0, 1, 0, 0, 0);
	public static final HtmlElement TEXTAREA = def("textarea", 0, 0, 0, 0, 1);
	public static final HtmlElement IFRAME = def("iframe", 0, 0, 0, 0, 0);
	public static final HtmlElement OBJECT = def("object", 0, 0, 1, 0, 0);
	public static final HtmlElement MAP = def("map", 0, 0, 0, 0, 0);
	public static final HtmlElement TEMPLATE = def("template", 0, 0, 0, 0, 0);
	public static final HtmlElement SVG = def("svg", 0, 0, 1, 0, 0);
	public static final HtmlElement MATH = def("math", 0, 0, 1, 0, 0);

	// The project's own markup.
	public static final HtmlElement TOC = def("melvatro:toc", 0, 0, 0, 1, 0);
	/**
	 * FOOTNOTE, ENDNOTE and ATTACHMENT are the inline tags of this group; TOC, the page header,
	 * footer and break and the bookmark tags are blocks.
	 */
	public static final HtmlElement FOOTNOTE = def("melvatro:footnote", 0, 0, 0, 0, 0);
	public static final HtmlElement ENDNOTE = def("melvatro:endnote", 0, 0, 0, 0, 0);
	public static final HtmlElement PAGE_HEADER = def("melvatro:page.header", 0, 0, 0, 1, 0);
	public static final HtmlElement PAGE_FOOTER = def("melvatro:page.footer", 0, 0, 0, 1, 0);
	/**
	 * PAGE_BREAK and ATTACHMENT are the void tags of this group.
	 */
	public static final HtmlElement PAGE_BREAK = def("melvatro:page.break", 1, 0, 0, 1, 0);
	public static final HtmlElement BOOKMARKS = def("melvatro:bookmarks", 0, 0, 0, 1, 0);
	/**
	 * BOOKMARK is the only tag of this group that nests, so a bookmark does not close an open
	 * bookmark.
	 */
	public static final HtmlElement BOOKMARK = def("melvatro:bookmark", 0, 0, 1, 1, 0);
	public static final HtmlElement ATTACHMENT = def("melvatro:attachment", 1, 0, 0, 0, 0);

	// Generated by the builders, never written in a page; the names cannot be typed as a tag.
	public static final HtmlElement TEXT = def("#text", 1, 0, 0, 0, 0);
	/**
	 * Here TEXT, EMPTY and CONTENT are void, EMBEDDED_ROOT and PSEUDO nest, the note entries and
	 * toc rows are blocks, and the note calls are inline.
	 */
	public static final HtmlElement EMPTY = def("#empty", 1, 0, 0, 1, 0);
	public static final HtmlElement ROOT = def("#root", 0, 0, 0, 1, 0);
	public static final HtmlElement EMBEDDED_ROOT = def("#embedded-root", 0, 0, 1, 1, 0);
	public static final HtmlElement PSEUDO = def("#pseudo", 0, 0, 1, 0, 0);
	public static final HtmlElement FOOTNOTE_CALL = def("#footnote-call", 0, 0, 0, 0, 0);
	public static final HtmlElement FOOTNOTE_ENTRY = def("#footnote-entry", 0, 0, 0, 1, 0);
	public static final HtmlElement ENDNOTE_CALL = def("#endnote-call", 0, 0, 0, 0, 0);
	public static final HtmlElement ENDNOTE_ENTRY = def("#endnote-entry", 0, 0, 0, 1, 0);
	public static final HtmlElement TOC_ROW = def("#toc-row", 0, 0, 0, 1, 0);
	public static final HtmlElement TOC_END = def("#toc-end", 0, 0, 0, 1, 0);
	/**
	 * Its key is #text-run, so lookup finds it by that name only.
	 */
	public static final HtmlElement CONTENT = def("#text-run", 1, 0, 0, 0, 0);
	/** An element whose name/id anchors are kept even when empty. */
	public static final HtmlElement UNFILTERED = def("#unfiltered", 0, 0, 1, 0, 0);
	/** A reference whose "of" value names the anchor it points to. */
	public static final HtmlElement REFERENCE = def("#reference", 0, 0, 0, 0, 0);

	// Other names the callers use for the same definitions.
	public static final HtmlElement ANCHOR = A;
	/**
	 * Aliases are the same objects, so IMAGE == IMG and an identity test against either matches
	 * both.
	 */
	public static final HtmlElement IMAGE = IMG;
	public static final HtmlElement DOCUMENT = HTML;
	/** A parent whose text children keep their text untouched. */
	public static final HtmlElement RAW = TEXT;
	/** Elements whose text dump ends with a line break. */
	public static final HtmlElement LINE_ENDED = BR;
	/**
	 * TR, TD, THEAD, TBODY, TFOOT, OPTGROUP and the note tags each have two or more names here,
	 * and none of the extra names adds a table entry.
	 */
	public static final HtmlElement COLUMN = COL;
	public static final HtmlElement ROW = TR;
	public static final HtmlElement TABLE_ROW = TR;
	public static final HtmlElement CELL = TD;
	public static final HtmlElement TABLE_CELL = TD;
	public static final HtmlElement TABLE_HEADER = THEAD;
	public static final HtmlElement TABLE_BODY = TBODY;
	public static final HtmlElement TABLE_FOOTER = TFOOT;
	public static final HtmlElement OPTION_GROUP = OPTGROUP;
	public static final HtmlElement FOOTNOTE_BODY = FOOTNOTE_ENTRY;
	public static final HtmlElement FOOTNOTE_REF = FOOTNOTE_CALL;
	public static final HtmlElement ENDNOTE_BODY = ENDNOTE_ENTRY;
	public static final HtmlElement ENDNOTE_REF = ENDNOTE_CALL;
	/** The inherited field names BaseStyleProcessor compares form elements with. */
	public static final HtmlElement input = INPUT;
	public static final HtmlElement select = SELECT;
	public static final HtmlElement button = BUTTON;
	/** The attribute that carries no style and is skipped when attributes become style values. */
	public static final String IGNORED_ATTRIBUTE = "name";

	/**
	 * Protected so the tree builders can extend the class; every member is static, so no instance
	 * holds state.
	 */
	protected ElementKind() {
	}

	/**
	 * Returns the shared definition of a lower-case tag name. A name the table does not know gets a new inline
	 * definition, preformatted inside a preformatted parent, which every later lookup of the name returns.
	 */
	public static HtmlElement lookup(String name, HtmlElement parent) {
		// Names are matched exactly: "DIV" misses the DIV entry and becomes a new inline
		// definition, and a null name makes ConcurrentHashMap throw NullPointerException.
		HtmlElement tag = TAGS.get(name);
		if (tag != null) return tag;
		// Only the parent at the first lookup of an unknown name decides this flag; a name first
		// met under a preformatted parent stays preformatted for every later lookup, under DIV as
		// well.
		int pre = parent != null && parent.isPreformatted() ? 1 : 0;
		// Unknown tags get the inline pattern: not void, end tag required, nesting, and neither
		// block nor not-inline.
		HtmlElement created = new HtmlElement(name, 0, 0, 1, 0, 0, pre);
		// When two threads create the same name at once, putIfAbsent keeps the first entry and
		// both return it, so identity holds and the other object is dropped.
		tag = TAGS.putIfAbsent(created.toString(), created);
		return tag == null ? created : tag;
	}

	/** The page overlay and page background elements that MELVATRO.setWatermark and setPageBackground inject. */
	public static final HtmlElement WATERMARK = def("melvatro:watermark", 0, 0, 0, 1, 0);
	/**
	 * Declared after lookup, yet initialized with the class, so these are in the table before any
	 * outside caller can run lookup.
	 */
	public static final HtmlElement PAGE_BACKGROUND = def("melvatro:page.background", 0, 0, 0, 1, 0);
	/** The note-area separator and the box before the endnotes that the drivers keep (BaseRenderer); no markup makes them yet. */
	public static final HtmlElement FOOTNOTE_SEPARATOR = def("#footnote-separator", 0, 0, 0, 1, 0);
	/**
	 * Like the other generated names, these start with # and are blocks.
	 */
	public static final HtmlElement ENDNOTE_SEPARATOR = def("#endnote-separator", 0, 0, 0, 1, 0);
}
