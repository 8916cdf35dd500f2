/*
 * Holds, as public static final constants, the names this program uses for CSS properties, HTML
 * and HTML 5 attributes, media types, CSS keyword values and form input types, so other code can
 * compare against one shared spelling instead of repeating literals. The class extends
 * ElementKind, so the inherited input, select and button members and these string constants are
 * reachable through one type. Its only logic is isCustomAttribute, which reads the private
 * knownAttributes list. That list is filled during class initialization, before any static method
 * can run, so callers need no setup step.
 */
package com.melvatro.html.doc.css;

import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Mostly a constant table. Because it extends ElementKind, a String constant declared here with
 * the same name as an inherited member hides that member for unqualified use inside this class and
 * its subclasses.
 */
public class BaseStyleProcessor extends ElementKind {
    /**
     * Font property names. Each value is the exact lowercase hyphenated CSS spelling, so lookups
     * against parsed declarations must use lowercase keys to match.
     */
    public static final String fontFamily = "font-family";
    public static final String fontStyle = "font-style";
    public static final String fontVariant = "font-variant";
    public static final String fontWeight = "font-weight";
    public static final String fontSize = "font-size";
    public static final String fontSizeAdjust = "font-size-adjust";
    public static final String fontStretch = "font-stretch";
    /**
     * Shorthand key that sits beside the longhand font keys above; having both lets code tell a
     * shorthand declaration apart from a single longhand.
     */
    public static final String font = "font";
    /**
     * Names in this run mix CSS properties with the table attributes rules and frame; the value is
     * only a lookup string, so it carries no grouping of its own.
     */
    public static final String embedCharacterRange = "embed-character-range";
    public static final String hangingPunctuation = "hanging-punctuation";
    public static final String direction = "direction";
    public static final String unicodeBidi = "unicode-bidi";
    public static final String rules = "rules";
    public static final String frame = "frame";
    /**
     * The color key is the CSS property, while text on the next line is a different key with its
     * own spelling.
     */
    public static final String color = "color";
    public static final String text = "text";
    /**
     * Legacy presentational attribute names kept next to the CSS keys; they are plain words
     * without hyphens, unlike the CSS names around them.
     */
    public static final String cellpadding = "cellpadding";
    public static final String cellspacing = "cellspacing";
    public static final String marginwidth = "marginwidth";
    public static final String marginheight = "marginheight";
    /**
     * Background keys: the background shorthand, its longhands, and split-axis keys for size and
     * position that hold one axis each.
     */
    public static final String backgroundColor = "background-color";
    public static final String backgroundImage = "background-image";
    public static final String backgroundRepeat = "background-repeat";
    public static final String backgroundSize = "background-size";
    /**
     * These per-axis size keys use names outside the standard CSS property set, so they only match
     * keys that this program writes itself.
     */
    public static final String backgroundSizeX = "background-size-x";
    public static final String backgroundSizeY = "background-size-y";
    public static final String backgroundAttachment = "background-attachment";
    public static final String backgroundPosition = "background-position";
    public static final String background = "background";
    public static final String backgroundPositionX = "background-position-x";
    public static final String backgroundPositionY = "background-position-y";
    /**
     * Spacing, breaking and text-decoration related keys. ellipsis and justify-content are grouped
     * here only by position, not by any shared handling in this class.
     */
    public static final String wordSpacing = "word-spacing";
    public static final String wordBreak = "word-break";
    public static final String overflowWrap = "overflow-wrap";
    public static final String letterSpacing = "letter-spacing";
    public static final String textDecoration = "text-decoration";
    public static final String textJustify = "text-justify";
    public static final String textShadow = "text-shadow";
    public static final String ellipsis = "ellipsis";
    public static final String justifyContent = "justify-content";
    /**
     * Three separate keys that share the text-decoration prefix; each is matched by its full
     * string, so none of them is equal to textDecoration.
     */
    public static final String textDecorationU = "text-decoration-u";
    public static final String textDecorationS = "text-decoration-s";
    public static final String textDecorationO = "text-decoration-o";
    /**
     * Text layout keys. date-format is not a standard CSS property name and belongs to this
     * program's own vocabulary.
     */
    public static final String verticalAlign = "vertical-align";
    public static final String textTransform = "text-transform";
    public static final String dateFormat = "date-format";
    public static final String textAlign = "text-align";
    public static final String textAlignLast = "text-align-last";
    public static final String textIndent = "text-indent";
    public static final String lineHeight = "line-height";
    /**
     * Generated-content and tab keys, compared by their exact lowercase strings.
     */
    public static final String content = "content";
    public static final String quotes = "quotes";
    public static final String tabSize = "tab-size";
    /**
     * Margin longhands for the four sides followed by the margin shorthand; padding repeats the
     * same four-plus-one pattern below.
     */
    public static final String marginTop = "margin-top";
    public static final String marginRight = "margin-right";
    public static final String marginBottom = "margin-bottom";
    public static final String marginLeft = "margin-left";
    public static final String margin = "margin";
    public static final String paddingTop = "padding-top";
    public static final String paddingRight = "padding-right";
    public static final String paddingBottom = "padding-bottom";
    public static final String paddingLeft = "padding-left";
    public static final String padding = "padding";
    /**
     * Logical block-direction margin and padding keys, separate strings from the physical top and
     * bottom keys above.
     */
    public static final String marginBlockStart = "margin-block-start";
    public static final String marginBlockEnd = "margin-block-end";
    public static final String paddingBlockStart = "padding-block-start";
    public static final String paddingBlockEnd = "padding-block-end";
    /**
     * Per-side border width keys plus the border-width and border-color shorthands.
     */
    public static final String borderTopWidth = "border-top-width";
    public static final String borderRightWidth = "border-right-width";
    public static final String borderBottomWidth = "border-bottom-width";
    public static final String borderLeftWidth = "border-left-width";
    public static final String borderWidth = "border-width";
    public static final String borderColor = "border-color";
    /**
     * Caption placement and scrollbar keys; the scrollbar color names follow the same prefix so
     * they can be told apart by full string only.
     */
    public static final String captionSide = "caption-side";
    public static final String scrollbar = "scrollbar";
    public static final String scrollbarWidth =  "scrollbar-width";
    public static final String scrollbarHighlightColor =  "scrollbar-highlight-color";
    public static final String scrollbarBaseColor = "scrollbar-base-color";
    public static final String scrollbarArrowColor = "scrollbar-arrow-color";
    /**
     * Box shadow, box sizing and border spacing keys. The vertical and horizontal spacing keys are
     * separate single-axis strings beside the border-spacing shorthand.
     */
    public static final String boxShadow = "box-shadow";
    public static final String boxSizing = "box-sizing";
    public static final String borderSpacing = "border-spacing";
    public static final String borderSpacingVertical = "border-spacing-vertical";
    public static final String borderSpacingHorizontal = "border-spacing-horizontal";
    public static final String borderStyle = "border-style";
    public static final String borderRadius = "border-radius";
    /**
     * Corner radius keys; the names ending in -2 are distinct strings from the plain corner names,
     * so each corner has two separate keys.
     */
    public static final String borderTopLeftRadius = "border-top-left-radius";
    public static final String borderTopRightRadius = "border-top-right-radius";
    public static final String borderBottomLeftRadius = "border-bottom-left-radius";
    public static final String borderBottomRightRadius = "border-bottom-right-radius";
    public static final String borderTopLeftRadius2 = "border-top-left-radius-2";
    public static final String borderTopRightRadius2 = "border-top-right-radius-2";
    public static final String borderBottomLeftRadius2 = "border-bottom-left-radius-2";
    public static final String borderBottomRightRadius2 = "border-bottom-right-radius-2";
    /**
     * Per-side border shorthands plus border-collapse and the border shorthand itself.
     */
    public static final String borderTop = "border-top";
    public static final String borderRight = "border-right";
    public static final String borderBottom = "border-bottom";
    public static final String borderLeft = "border-left";
    public static final String borderCollapse = "border-collapse";
    public static final String border = "border";
    /**
     * Box size keys, including the max and min limits.
     */
    public static final String width = "width";
    public static final String height = "height";
    public static final String maxWidth = "max-width";
    public static final String maxHeight = "max-height";
    public static final String minWidth = "min-width";
    public static final String minHeight = "min-height";
    /**
     * The field is named cssFloat because float is a reserved word in Java and cannot be used as
     * an identifier; the value is still the plain CSS name.
     */
    public static final String cssFloat = "float";
    public static final String clear = "clear";
    /**
     * Display and visibility keys; visibility-extra is a separate key that is not equal to
     * visibility.
     */
    public static final String display = "display";
    public static final String visibility = "visibility";
    public static final String visibilityExtra = "visibility-extra";
    /**
     * White space, wrapping, list style and empty cell keys.
     */
    public static final String whiteSpace = "white-space";
    public static final String wordWrap = "word-wrap";
    public static final String listStyleType = "list-style-type";
    public static final String listStyleImage = "list-style-image";
    public static final String listStylePosition = "list-style-position";
    public static final String listStyle = "list-style";
    public static final String emptyCells = "empty-cells";
    /**
     * Positioning keys. The relative offset names are not standard CSS and serve as this program's
     * own keys.
     */
    public static final String position = "position";
    public static final String zIndex = "z-index";
    public static final String transform = "transform";
    public static final String writingMode = "writing-mode";
    public static final String relativeOffsetY = "relative-offset-y";
    public static final String relativeOffsetX = "relative-offset-x";
    /**
     * Keys for the older box model names and the flex model names, kept as separate strings so
     * both spellings can be looked up.
     */
    public static final String box = "box";
    public static final String boxFlex = "box-flex";
    public static final String flex = "flex";
    public static final String boxOrient = "box-orient";
    public static final String boxAlign = "box-align";
    public static final String boxPack = "box-pack";
    public static final String boxDirection = "box-direction";
    public static final String flexBasis = "flex-basis";
    public static final String flexDirection = "flex-direction";
    public static final String flexFlow = "flex-flow";
    public static final String flexGrow = "flex-grow";
    public static final String flexShrink = "flex-shrink";
    public static final String flexWrap = "flex-wrap";
    public static final String order = "order";
    /**
     * Grid template, auto placement and item placement keys, each compared by its exact string.
     */
    public static final String gridTemplateColumns = "grid-template-columns";
    public static final String gridTemplateRows = "grid-template-rows";
    public static final String gridTemplateAreas = "grid-template-areas";
    public static final String gridTemplate = "grid-template";
    public static final String gridAutoColumns = "grid-auto-columns";
    public static final String gridAutoRows = "grid-auto-rows";
    public static final String gridAutoFlow = "grid-auto-flow";
    public static final String grid = "grid";
    public static final String gridRowStart = "grid-row-start";
    public static final String gridColumnStart = "grid-column-start";
    public static final String gridRowEnd = "grid-row-end";
    public static final String gridColumnEnd = "grid-column-end";
    public static final String gridRow = "grid-row";
    public static final String gridColumn = "grid-column";
    public static final String gridArea = "grid-area";

    /**
     * Gap keys for rows and columns; gap below is the shorthand string.
     */
    public static final String rowGap = "row-gap";
    public static final String columnGap = "column-gap";

    public static final String gap = "gap";
    /**
     * These three hold the same strings as id, classAttr and style further down. Equal
     * compile-time string constants are the same interned String, so either name compares equal.
     */
    public static final String idAttribute = "id";
    public static final String classAttribute = "class";
    public static final String styleAttr = "style";
    /**
     * self-h-align is a key of this program's own, outside the standard CSS names.
     */
    public static final String selfHAlign = "self-h-align";
    /**
     * Per-side border color and style longhands that complete the per-side width keys declared
     * earlier.
     */
    public static final String borderTopColor = "border-top-color";
    public static final String borderRightColor = "border-right-color";
    public static final String borderBottomColor = "border-bottom-color";
    public static final String borderLeftColor = "border-left-color";
    public static final String borderTopStyle = "border-top-style";
    public static final String borderRightStyle = "border-right-style";
    public static final String borderBottomStyle = "border-bottom-style";
    public static final String borderLeftStyle = "border-left-style";
    /**
     * Prefixed keys of this program's own vocabulary for borders and table headers at page breaks;
     * they are not standard CSS, so only code that writes them will read them back.
     */
    public static final String melvatroPageBreakBorderTop = "melvatro-page-break-border-top";
    public static final String melvatroPageBreakBorderBottom = "melvatro-page-break-border-bottom";
    public static final String melvatroPageBreakBorderTopColor = "melvatro-page-break-border-top-color";
    public static final String melvatroPageBreakBorderBottomColor = "melvatro-page-break-border-bottom-color";
    public static final String melvatroPageBreakBorderTopStyle = "melvatro-page-break-border-top-style";
    public static final String melvatroPageBreakBorderBottomStyle = "melvatro-page-break-border-bottom-style";
    public static final String melvatroPageBreakBorderTopWidth = "melvatro-page-break-border-top-width";
    public static final String melvatroPageBreakBorderBottomWidth = "melvatro-page-break-border-bottom-width";
    public static final String melvatroNewPageTableHeaderCopy = "melvatro-new-page-table-header-copy";
    /**
     * Table border and layout keys.
     */
    public static final String tableBorder = "table-border";
    public static final String tableLayout = "table-layout";
    /**
     * Prefixed keys of this program's own vocabulary for anchors, destinations and titles.
     */
    public static final String melvatroAnchorHref = "melvatro-anchor-href";
    public static final String melvatroAnchorName = "melvatro-anchor-name";
    public static final String melvatroDestinationName = "melvatro-destination-name";
    public static final String melvatroAnchorTitle = "melvatro-anchor-title";
    /**
     * A data- attribute name; isCustomAttribute reports it as custom because it is not in
     * knownAttributes.
     */
    public static final String dataRtfConvert = "data-rtf-convert";
    /**
     * Prefixed visibility, display, bookmark and table-of-contents keys, each distinct from the
     * standard visibility and display keys above.
     */
    public static final String melvatroVisibility = "melvatro-visibility";
    public static final String melvatroDisplay = "melvatro-display";
    public static final String melvatroBookmarkVisibility = "melvatro-bookmark-visibility";
    public static final String melvatroTocVisibility = "melvatro-toc-visibility";
    /**
     * Page break and overflow keys.
     */
    public static final String pageBreakInside = "page-break-inside";
    public static final String pageBreakBefore = "page-break-before";
    public static final String pageBreakAfter = "page-break-after";
    public static final String overflow = "overflow";
    public static final String textOverflow = "text-overflow";


    /**
     * Margin keys split by text direction, one string for ltr and one for rtl per side.
     */
    public static final String marginLeftLtr = "margin-left-ltr";
    public static final String marginLeftRtl = "margin-left-rtl";
    public static final String marginRightLtr = "margin-right-ltr";
    public static final String marginRightRtl = "margin-right-rtl";

    // HTML attributes

    public static final String abbr = "abbr";
    /**
     * Most names in this block also appear in knownAttributes, so isCustomAttribute returns false
     * for them; a constant here does not by itself make a name known.
     */
    public static final String acceptCharset = "accept-charset";
    public static final String accept = "accept";
    public static final String accessKey = "accesskey";
    public static final String action = "action";
    public static final String alt = "alt";
    public static final String archive = "archive";
    public static final String axis = "axis";
    public static final String charset = "charset";
    public static final String checked = "checked";
    public static final String cite = "cite";
    public static final String classAttr = "class";
    public static final String classId = "classid";
    public static final String code = "code";
    public static final String codebase = "codebase";
    public static final String codetype = "codetype";
    public static final String colspan = "colspan";
    public static final String coords = "coords";
    public static final String data = "data";
    public static final String datetime = "datetime";
    public static final String declare = "declare";
    public static final String defer = "defer";
    public static final String dir = "dir";
    public static final String disabled = "disabled";
    public static final String enctype = "enctype";
    public static final String forAttr = "for";
    public static final String headers = "headers";
    public static final String href = "href";
    /**
     * of is not in knownAttributes, so isCustomAttribute("of") reaches the final return and yields
     * true.
     */
    public static final String of = "of";
    public static final String hreflang = "hreflang";
    public static final String httpEquiv = "http-equiv";
    public static final String id = "id";
    public static final String ismap = "ismap";
    public static final String label = "label";
    public static final String lang = "lang";
    public static final String language = "language";
    public static final String longdesc = "longdesc";
    public static final String maxlength = "maxlength";
    public static final String media = "media";
    public static final String method = "method";
    public static final String multiple = "multiple";
    public static final String name = "name";
    /**
     * level is also absent from knownAttributes and is reported as custom.
     */
    public static final String level = "level";
    public static final String nohref = "nohref";
    public static final String object = "object";
    /**
     * Every event handler name in this run is in knownAttributes, so isCustomAttribute returns
     * false for each of them.
     */
    public static final String onblur = "onblur";
    public static final String onchange = "onchange";
    public static final String onclick = "onclick";
    public static final String ondblclick = "ondblclick";
    public static final String onfocus = "onfocus";
    public static final String onkeydown = "onkeydown";
    public static final String onkeypress = "onkeypress";
    public static final String onkeyup = "onkeyup";
    public static final String onload = "onload";
    public static final String onmousedown = "onmousedown";
    public static final String onmousemove = "onmousemove";
    public static final String onmouseout = "onmouseout";
    public static final String onmouseover = "onmouseover";
    public static final String onmouseup = "onmouseup";
    public static final String onreset = "onreset";
    public static final String onselect = "onselect";
    public static final String onsubmit = "onsubmit";
    public static final String onunload = "onunload";
    public static final String profile = "profile";
    public static final String prompt = "prompt";
    public static final String readonly = "readonly";
    public static final String rel = "rel";
    public static final String rev = "rev";
    public static final String rowspan = "rowspan";
    public static final String scheme = "scheme";
    public static final String scope = "scope";
    public static final String selected = "selected";
    /**
     * sizes is not in knownAttributes, so it counts as custom even though it sits among the known
     * names.
     */
    public static final String sizes = "sizes";
    public static final String shape = "shape";
    public static final String span = "span";
    public static final String src = "src";
    /**
     * description and end on the lines below are likewise absent from knownAttributes and count as
     * custom.
     */
    public static final String description = "description";
    public static final String standby = "standby";
    public static final String start = "start";
    public static final String end = "end";
    public static final String style = "style";
    public static final String summary = "summary";
    public static final String target = "target";
    public static final String title = "title";
    public static final String type = "type";
    public static final String usemap = "usemap";
    public static final String value = "value";
    public static final String valuetype = "valuetype";
    public static final String version = "version";


    // HTML 5 attributes

    public static final String formaction = "formaction";
    /**
     * None of the names in this HTML 5 block appear in knownAttributes, so isCustomAttribute
     * returns true for each; for example, placeholder on any element yields true.
     */
    public static final String formenctype = "formenctype";
    public static final String formmethod = "formmethod";
    public static final String formvalidate = "formvalidate";
    public static final String formtarget = "formtarget";
    public static final String autocomplete = "autocomplete";
    public static final String autofocus = "autofocus";
    public static final String required = "required";
    public static final String dirname = "dirname";
    public static final String cols = "cols";
    public static final String rows = "rows";
    public static final String placeholder = "placeholder";
    public static final String inputmode = "inputmode";
    public static final String wrap = "wrap";
    public static final String challenge = "challenge";
    public static final String keytype = "keytype";
    public static final String max = "max";
    public static final String min = "min";
    public static final String low = "low";
    public static final String high = "high";
    public static final String optimum = "optimum";
    public static final String open = "open";
    public static final String icon = "icon";
    public static final String pattern = "pattern";
    public static final String list = "list";
    public static final String step = "step";
    public static final String novalidate = "novalidate";
    public static final String ping = "ping";
    public static final String srcdoc = "srcdoc";
    public static final String sandbox = "sandbox";
    public static final String seamless = "seamless";
    public static final String srcset = "srcset";
    public static final String crossorigin = "crossorigin";
    public static final String typemustmatch = "typemustmatch";
    public static final String pubdate = "pubdate";
    public static final String reversed = "reversed";

    /**
     * These constants are typed Object rather than String, so code that needs a String must cast
     * them; equals still compares the underlying text.
     */
    public static final Object contextMenuAttr = "contextmenu";
    public static final Object inert = "inert";
    /**
     * radiogroup is typed String, unlike its Object-typed neighbours.
     */
    public static final String radiogroup = "radiogroup";
    public static final Object role = "role";
    public static final Object itemId = "itemid";
    public static final Object itemProp = "itemprop";
    public static final Object itemRef = "itemref";
    public static final Object itemScope = "itemscope";
    public static final Object itemType = "itemtype";
    public static final Object tabindex = "tabindex";
    public static final Object translate = "translate";


    /**
     * Keys of this program's own vocabulary; none are in knownAttributes, so all count as custom
     * attributes.
     */
    public static final String pageformat = "pageformat";
    public static final String htmlwidth = "htmlwidth";
    public static final String next = "next";
    public static final String ifSpaceBelowLessThan = "ifspacebelowlessthan";
    public static final String ifBelowLess = "if-below-less";
    public static final String pageCounter = "pagecounter";

    // "type" is custom on input, select and button; otherwise any attribute outside knownAttributes is custom
    public static boolean isCustomAttribute(HtmlElement element, String attributeName) {
        // Only `button` needs the `ElementKind.` qualifier. The String constant `button` declared
        // below hides the inherited element field in this class, so a bare `button` would compare
        // the element with a String. `input` and `select` are not redeclared here, so they still
        // resolve to the inherited members. The `==` tests are identity checks, so `element` must be the
        // shared instance itself.
        if("type".equals(attributeName) && (element==input || element==select || element==ElementKind.button) ) { return true; }
        // Reached for every name except type on input, select or button. The check is
        // ArrayList.contains, which compares with equals and is case sensitive, so HREF is not
        // found even though href is. A null name is not found either, because the list holds no
        // null.
        if (knownAttributes.contains(attributeName)) return false;
        // Anything not found above is custom. For example, isCustomAttribute(anyElement, "data-x")
        // returns true, while "onclick" returns false.
        return true;
    }
    /**
     * A raw ArrayList of the HTML 4 attribute names that count as standard. A static initializer
     * fills it when the class loads, and lookups scan it linearly. Adding a name here makes
     * isCustomAttribute report it as not custom for every element except where the type rule above
     * applies first.
     */
    private static ArrayList knownAttributes = new ArrayList(Arrays.asList("abbr", "accept-charset", "accept", "accesskey", "action", "alt", "archive", "axis",
            "charset", "checked", "cite", "class", "classid", "code", "codebase", "codetype", "colspan", "coords", "data", "datetime", "declare", "defer", "dir", "disabled",
            "enctype", "for", "headers", "href", "hreflang", "http-equiv", "id", "ismap", "label", "lang", "language", "longdesc", "maxlength", "media", "method", "multiple",
            "name", "nohref", "object", "onblur", "onchange", "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown",
            "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload", "profile", "prompt", "readonly", "rel",
            "rev", "rowspan", "scheme", "scope", "selected", "shape", "span", "src", "standby", "start", "style", "summary", "title",
            "type", "usemap", "value", "valuetype", "version"));


    // HTML media titles
    public static final String screen = "screen";
    /**
     * Media type names for matching media attributes and at-rules.
     */
    public static final String print = "print";
    public static final String pdf = "pdf";
    public static final String all = "all";

    /**
     * The rel value that marks a linked style sheet.
     */
    public static final String stylesheet = "stylesheet";

    /**
     * The auto keyword, shared by many properties.
     */
    public static final String auto = "auto";
    // CSS property values
    public static final String initial = "initial";
    /**
     * Global CSS keywords. unset appears further below as its own constant.
     */
    public static final String inherit = "inherit";
    /**
     * block is used as a display value.
     */
    public static final String block = "block";

    /**
     * Direction values that pair with the direction key and the ltr and rtl margin keys.
     */
    public static final String ltr = "ltr";
    public static final String rtl = "rtl";

    /**
     * List position and empty-cells values.
     */
    public static final String outside = "outside";
    public static final String show = "show";
    public static final String hide = "hide";
    /**
     * Position values; fixed and sticky follow later in the file.
     */
    public static final String absolute = "absolute";
    public static final String relative = "relative";
    /**
     * Page size and legacy attribute words mixed with values; each is only a string for
     * comparison.
     */
    public static final String size = "size";
    public static final String landscape = "landscape";
    public static final String face = "face";
    public static final String bordercolor = "bordercolor";
    public static final String align = "align";
    /**
     * White-space and word-break keyword values.
     */
    public static final String nowrap = "nowrap";
    public static final String preWrap = "pre-wrap";
    public static final String preLine = "pre-line";
    public static final String breakSpaces = "break-spaces";
    public static final String pre = "pre";
    public static final String breakWord = "break-word";
    public static final String breakAll = "break-all";
    public static final String keepAll = "keep-all";
    /**
     * Legacy attribute names for spacing, background color and vertical alignment.
     */
    public static final String hspace = "hspace";
    public static final String vspace = "vspace";
    public static final String bgcolor = "bgcolor";
    public static final String valign = "valign";
    /**
     * Border style and width keywords, plus unset. double is named doubleStyle because double is a
     * Java keyword.
     */
    public static final String unset = "unset";
    public static final String outset = "outset";
    public static final String inset = "inset";
    public static final String ridge = "ridge";
    public static final String groove = "groove";
    public static final String doubleStyle = "double";
    public static final String dotted = "dotted";
    public static final String dashed = "dashed";
    public static final String thick = "thick";
    public static final String thin = "thin";
    /**
     * noneValue and noneKeyword further down hold the same string, so either can be used in a
     * comparison.
     */
    public static final String noneValue = "none";
    public static final String transparent = "transparent";
    /**
     * fixedPosition and fixedValue further down hold the same string, as do scrollOverflow and
     * scrollValue.
     */
    public static final String fixedPosition = "fixed";
    public static final String sticky = "sticky";
    public static final String scrollOverflow = "scroll";
    public static final String scale = "scale";

    /**
     * Background repeat values.
     */
    public static final String repeatY = "repeat-y";
    public static final String noRepeat = "no-repeat";
    public static final String repeatX = "repeat-x";
    public static final String repeat = "repeat";
    /**
     * Font style, variant and weight keywords.
     */
    public static final String lighter = "lighter";
    public static final String oblique = "oblique";
    public static final String italic = "italic";
    public static final String solid = "solid";
    public static final String smallCaps = "small-caps";
    public static final String bolder = "bolder";
    public static final String bold = "bold";
    public static final String normal = "normal";
    /**
     * Font size keywords, from absolute sizes to the relative larger and smaller.
     */
    public static final String xxLarge = "xx-large";
    public static final String medium = "medium";
    public static final String large = "large";
    public static final String larger = "larger";
    public static final String smaller = "smaller";
    public static final String xLarge = "x-large";
    public static final String smallValue = "small";
    public static final String xSmall = "x-small";
    public static final String xxSmall = "xx-small";
    /**
     * Alignment values for vertical and horizontal alignment.
     */
    public static final String middle = "middle";
    public static final String absmiddle = "absmiddle";
    public static final String textTop = "text-top";
    public static final String textBottom = "text-bottom";
    public static final String center = "center";
    public static final String right = "right";
    public static final String left = "left";
    public static final String inlineStart = "inline-start";
    public static final String inlineEnd = "inline-end";
    public static final String bottom = "bottom";
    public static final String baseline = "baseline";
    public static final String justify = "justify";
    public static final String matchParent = "match-parent";
    public static final String top = "top";
    /**
     * angle and opacity are plain keys compared by string.
     */
    public static final String angle = "angle";
    public static final String opacity = "opacity";

    /**
     * The literal text false, for comparing attribute or property text rather than a boolean.
     */
    public static final String falseValue = "false";

    /**
     * Input type values. button here is the String that hides the inherited element member, as
     * described in isCustomAttribute.
     */
    public static final String checkbox = "checkbox";
    public static final String radio = "radio";
    public static final String password = "password";
    public static final String hidden = "hidden";
    public static final String visible = "visible";
    public static final String reset = "reset";
    public static final String button = "button";
    public static final String submit = "submit";
    /**
     * signature, undefined and inherited are extra value words; inherited is a different string
     * from inherit above.
     */
    public static final String signature = "signature";
    public static final String undefined = "undefined";
    public static final String inherited = "inherited";
    public static final String noneKeyword = "none";
    /**
     * List style type values for bullets and numbering.
     */
    public static final String disc = "disc";
    public static final String circle = "circle";
    public static final String square = "square";
    public static final String decimal = "decimal";
    public static final String lowerRoman = "lower-roman";
    public static final String upperRoman = "upper-roman";
    public static final String lowerAlpha = "lower-alpha";
    public static final String upperAlpha = "upper-alpha";
    /**
     * Duplicate value strings for scroll and fixed, matching scrollOverflow and fixedPosition
     * above.
     */
    public static final String scrollValue = "scroll";
    public static final String fixedValue = "fixed";
}
