/*
 * Tokenizes HTML-like character input and drives an HtmlTreeBuilder with callbacks for tags,
 * attributes, text, style bodies, comments and registered custom tags. parse opens the stream,
 * links the builder and runs parseDocument. That loop peeks one char and hands off to reader
 * methods that consume tag names, attribute values, character references or raw element bodies.
 * Input comes from a stack of readers: open pushes a new stream, such as a dynamic value found in
 * text, and readChar returns to the suspended reader when that stream ends, replaying any start
 * token queued with it. All lookahead uses mark and rewind, which wrap the reader's single mark
 * and also save and restore the line counters, so a mark holds only until the next mark, including
 * the one inside peekChar. Most read methods share one StringBuilder, so each hands back its text
 * as a new String before the next one clears it.
 */
package com.melvatro.html.parser;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.HtmlTreeBuilder;
import com.melvatro.html.parser.tokens.ElementToken;
import com.melvatro.util.ColorUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

public class HtmlParser {
    public static final String ENCODING_PROPERTY = "file.encoding";
    public static final String ENCODING_CHANGE_PREFIX = "ENCODING_CHANGE: ";
    /**
     * peekChar exceptions whose message starts with this prefix are not treated as end of input by
     * parseDocument; they are rethrown and end the parse.
     */
    public static final String IN_BODY_STYLE_PREFIX = "IN_BODY_STYLE: ";
    public static final String CHARSET_PREFIX = "charset=";

    /**
     * readAttributeValue picks one of these according to the quote char that opens a value.
     */
    private static final Character SINGLE_QUOTE = new Character('\'');
    private static final Character DOUBLE_QUOTE = new Character('"');

    /**
     * Receives every token callback. readChar also uses it to replay queued start tags, so it must
     * be set before a nested stream can end.
     */
    private HtmlTreeBuilder builder;

    /**
     * Set equal to fragmentMode by parse.
     */
    private boolean strictMode;
    /**
     * Set to <code>true</code> once non-whitespace text has been read.
     */
    public boolean seenContent;

    /**
     * Set to <code>true</code> on hitting the CDATA declaration.
     * Unset when the text containing "]]>" is read.
     */
    public boolean inCdata;

    /**
     * Stores the byte stream character encoding.
     */
    String encoding;

    /**
     * The stream to read the text from.
     */
    Reader reader;

    /**
     * The stack of readers suspended by nested streams (dynamic values).
     */
    Stack<Reader> readerStack = new Stack<Reader>();

    /**
     * Contains the tokens to be flushed on closing a stream.
     */
    Stack<ElementToken> tokenStack = new Stack<ElementToken>();

    /**
     * Helps to reuse the StringBuilder instances.
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Stores the current attribute value.
     */
    private StringBuilder valueBuffer = new StringBuilder();

    /**
     * Collects the characters of an entity reference.
     */
    private StringBuilder entityBuffer = new StringBuilder();

    /**
     * Tracking the current source line number.
     */
    int lineNumber;

    /**
     * Tracking the CRLF entries.
     */
    boolean lastWasCr;

    /**
     * Will be used in the mark/reset.
     */
    int savedLineNumber;

    /**
     * Will be used in the mark/reset.
     */
    boolean savedLastWasCr;

    /**
     * Collected parse errors.
     */
    Vector errors;

    /**
     * Must be empty for a closing quote to end an attribute value.
     */
    Stack openQuotes = new Stack();

    String source;

    Hashtable attributes = new Hashtable();

    /**
     * Byte prefixes that open compares with the first bytes of a stream when no encoding is given.
     */
    private static byte[] UTF8_BOM = {(byte)0xef, (byte)0xbb, (byte)0xbf};
    private static byte[] UTF16_BE_BOM = {(byte)0xFE, (byte)0xFF};
    private static byte[] UTF16_LE_BOM = {(byte)0xFF, (byte)0xFE};


    /**
     * parse overwrites this with the builder's initialParseMode, so a value set through
     * setParseMode before parse does not carry into the parse.
     */
    private int parseMode = 0;

    private short debugLevel;

    public void setDebugLevel(short debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void setParseMode(int parseMode)
    {
        this.parseMode = parseMode;
    }

    /**
     * Counts suspended readers only, not the active one, so it is 0 while the outermost stream is
     * being read.
     */
    public int getReaderDepth() {
        return readerStack.size();
    }

    /**
     * Calls open before storing the builder. If a reader is already active from an earlier call,
     * open suspends it on readerStack, so its remaining text is read after this stream ends.
     * fragmentMode is copied to both the builder and strictMode.
     */
    public void parse(HtmlTreeBuilder builder, InputStream stream, String enc,
                      boolean fragmentMode, Properties props) throws IOException {


        open (stream, enc,  null);
        this.builder = builder;
        this.builder.setHtmlParser(this);
        this.builder.fragmentMode = fragmentMode;
        this.parseMode = this.builder.initialParseMode;


        this.strictMode = fragmentMode;

        parseDocument(builder, props);
    }

    /**
     * Parses the document using the provided <code>HtmlTreeBuilder</code>.
     * @param builder The tree builder that implements document handling callbacks
     *            (tags and text tokens)
     * @throws IOException Errors in input stream.
     */
    private void parseDocument(HtmlTreeBuilder builder, Map props) throws IOException {

        // Loop state kept across passes. inTagName is nonzero after a tag name has been read and
        // until its '>', while attributes are pending. inStyle is set after a style start tag so
        // that a later pass reads the body raw. inCustomTag sends a pass to readNestedElement.
        int inTagName = 0, inStyle = 0, inCustomTag = 0;

        // Marks before probing the first chars so they can be read again. The probe reads one
        // char, and reads a second only when the first is above 0xFF.
        mark(4);
        int skip = 0;
        int[] head = new int[4];
        // Each char is split into its low and high byte. For example, a char of 0xFEFF gives
        // head[0]=0xFF and head[1]=0xFE. The two-byte checks below then compare these against byte
        // patterns.
        head[0] = readChar();
        if (head[0] > 0) {
          head[1] = head[0] >> 8;
          head[0] = head[0] & 0xFF;
        }
        if (head[1] > 0) {
          head[2] = readChar();
        }
        if (head[2] > 0) {
          head[3] = head[2] >> 8;
          head[2] = head[2] & 0xFF;
        }

        // Worked case: a stream decoded as UTF8 that starts with a byte-order mark gives the char
        // U+FEFF, so head[0]=0xFF and head[1]=0xFE. The second check matches, skip becomes 1, and
        // that one char is dropped after the rewind.
        if ((0xFF & head[0]) == 0xFE && (0xFF & head[1]) == 0xFF) {
             skip = 1;
        }
        if ((0xFF & head[0]) == 0xFF && (0xFF & head[1]) == 0xFE) {
          skip = 1;
        }

        // These checks compare byte patterns spread over two chars. A match drops two chars.
        if ((0xFF & head[0]) == 0xEF && (0xFF & head[1]) == 0xBB && (0xFF & head[2]) == 0xBF) { // UTF-8 BOM
             skip = 2;
        }
        if ((0xFF & head[0]) == 0x00 && (0xFF & head[1]) == 0x00 && (0xFF & head[2]) == 0xFE && (0xFF & head[3]) == 0xFF) {
          skip = 2;
        }
        if ((0xFF & head[0]) == 0xFF && (0xFF & head[1]) == 0xFE && (0xFF & head[2]) == 0x00 && (0xFF & head[3]) == 0x00) {
          skip = 2;
        }

        // If any probe read returned -1, the position is not reset and stays where the reads left
        // it.
        if (head[0] >= 0 && head[1] >= 0 && head[2] >= 0 && head[3] >= 0) { // no EOF
          rewind();
        }

        skipChars(skip);

        this.builder = builder;
        while (true) {
            int ch;
            // Any exception from the peek counts as end of input, except one carrying
            // IN_BODY_STYLE_PREFIX, which leaves parse.
            try {
                ch = peekChar();
            } catch (Exception e) {
                ch = -1;
                String message = e.getMessage();
                if (message != null && message.startsWith(IN_BODY_STYLE_PREFIX))
                    throw e;
            }
            if (ch < 0) {
                // special treatment for unclosed table
                if (builder.tocTable != null && builder.tocBuffer != null) {
                    // Sends a table end tag and continues. The continue comes back to this branch,
                    // so this repeats until tocTable or tocBuffer is null.
                    builder.setCurrentTag(ElementKind.TABLE.toString(), true);
                    builder.processToken();
                    continue;
                }
                // Once the builder has nothing left to flush, finish ends the parse. Otherwise the
                // input is peeked again, and parsing goes on only if it is no longer at its end.
                if (builder.nothingToFlush()) {
                    builder.finish();
                    return;
                }
                ch = peekChar();
                if (ch < 0)
                    return;
            } // ch < 0
            if (inTagName != 0) {
                mark(1);
                switch (ch) {
                // The '/' is consumed together with the char after it. Only "/>" makes a
                // self-closing tag, which sends the open token and a matching close token. Any
                // other char after '/' is dropped and the tag stays open for more attributes.
                case '/':
                    readChar();
                    if (readChar() == '>') {
                        String open = builder.currentTag;
                        // self-closing tag: the open tag followed by its close tag
                        builder.processToken(); // the open tag
                        builder.setCurrentTag(open, true); // sending the "close"
                                                            // tag
                        builder.processToken(); // the close tag
                        inTagName = 0;
                    }
                    continue;
                case '>':
                    readChar();
                    break;
                case '<':
                    // unclosed tag: finish it, the '<' is left for the next token
                    break;
                // When parseAttributes returns true, it has stopped before '>', '/' or end of
                // input, so the next pass handles that char.
                default:
                    // parse attributes; a comment start inside the tag finishes it
                    if (!parseAttributes()) {
                        builder.processToken();
                        inTagName = 0;
                    }
                    continue;
                }
                String tagName = builder.currentTag;

                // header, footer, background and watermark markup is passed on raw
                if (!seenContent && ("melvatro:page.header".equals(tagName) ||
                                     "melvatro:page.footer".equals(tagName) ||
                                     "melvatro:page.background".equals(tagName) ||
                                     "melvatro:watermark".equals(tagName) ||
                                     "melvatro-page-header".equals(tagName) ||
                                     "melvatro-page-footer".equals(tagName) ||
                                     "melvatro-page-background".equals(tagName) ||
                                     "melvatro-watermark".equals(tagName)))
                {
                    // The start tag is rebuilt from the attributes' string form, and
                    // readRawUntilEndTag adds the body and end tag word for word. addInjectedHtml
                    // gets the whole element as one string, and none of it becomes tree tokens.
                    // This path is taken only before any non-whitespace text has been seen.
                    String token = "<" + tagName + (builder.currentAttributes == null? "" : builder.currentAttributes.toString()) + ">"
                                    + readRawUntilEndTag(tagName);

                    builder.currentAttributes = null;
                    builder.addInjectedHtml(token);

                } else {
                    builder.processToken();
                    // Elements the builder reports as empty get their close token at once, so no
                    // end tag is needed in the input.
                    if (builder.isEmptyElementOpen()) {
                        builder.setCurrentTag(tagName, true); // time to close
                                                               // the tag
                        builder.processToken();
                    }
                    // An empty TOC element just opened gets its close at once, unless the TOC rows
                    // were already inserted.
                    if (builder.isTocOpen() && !builder.tocInserted) {
                        builder.setCurrentTag(ElementKind.TOC.toString(), true);
                        builder.processToken();
                    }
                }
                inTagName = 0;
                continue;
            } // inTagName != 0

            int state = 1; // 1 while the '<' is not consumed yet
            // readStyleBody returns with the '<' of "</style" already consumed. Setting ch to '<'
            // and state to 0 lets the tag branch go on at "/style" without reading another char.
            if (inStyle != 0) {
                builder.handleStyleElement(readStyleBody());
                state = inStyle = 0;
                ch = '<'; // inside STYLE
            } else if (inCustomTag != 0) {
                builder.handleCustomTag(builder.currentTag,
                                                readNestedElement(builder.currentTag,
                                                                  builder.currentAttributes != null
                                                                    ? builder.currentAttributes.toString()
                                                                    : null));
                state = inCustomTag = 0;
                ch = '<'; // inside custom tag
            }

            if (ch == '<') {
                if (state != 0) {
                    readChar();
                }

                // Unlike the peek at the top of the loop, any exception here is treated as end of
                // input.
                ch = -1;
                try {
                    ch = peekChar();
                } catch (Exception e) {}

                if (ch < 0) {
                    if (builder.nothingToFlush()) {
                        builder.finish();
                        return;
                    }
                    ch = peekChar();
                    if (ch < 0) {
                        return;
                    }
                } // ch < 0


                // Sections opened by "<?" or "<%" are skipped through their closing '>' and send
                // no token.
                if (ch == '?' || ch == '%') { // processing instruction
                    readChar();
                    skipDeclaration();
                    continue;
                }
                else if (ch == '!') { // declaration, CDATA section or comment
                    readChar();
                    mark(2);
                    int c1 = readChar();
                    // "<![CDATA[" only sets inCdata. Its body then goes through the normal text
                    // and tag paths. On a partial match, the chars read so far stay consumed and
                    // skipDeclaration goes on from there.
                    if (c1 == '[') {
                        if ((c1 = readChar()) == 'C' &&
                            (c1 = readChar()) == 'D' &&
                            (c1 = readChar()) == 'A' &&
                            (c1 = readChar()) == 'T' &&
                            (c1 = readChar()) == 'A' &&
                            (c1 = readChar()) == '[') {
                            inCdata = true;
                            continue;
                        }
                        else {
                            skipDeclaration();
                            continue;
                        }
                    }
                    else if (c1 == '-' && readChar() == '-')
                    {
                        // The comment body, without its delimiters, goes to handleCustomTag under
                        // the name "comment". readComment gives null for an empty comment cut off
                        // by end of input.
                        builder.handleCustomTag("comment", readComment());
                        continue;
                    } else {
                        skipDeclaration(); // skip till close '>' or plain text
                        continue;
                    }
                }

                boolean isCloseTag = false;
                if (ch == '/') {
                    isCloseTag = true;
                    readChar(); // closing tag - skip the '/' before the tag name
                }
                // In tag mode this gives null, a name, or a name prefixed with '\0'.
                String name = readTagName(true);
                // null comes back when the char after '<' or "</" cannot start a name, as in "<3"
                // or "< ". Only the '<' is emitted as text, and that char is then read again as
                // text.
                if (name == null) {
                    // handle the case when there is no tag name,
                    // but may be quotes or other data following
                    builder.handleText("<" + (isCloseTag? "/" : ""));
                    inTagName = 0;
                    continue;
                }
                else if (name.length() == 0) {
                    // this could be some SGML declaration, no token as well
                    skipDeclaration();
                    inTagName = 0;
                    continue;
                }

                // Start tags registered in builder.customTags, keyed by lower-case name, are
                // consumed whole. Attributes are parsed into the builder first, so the raw element
                // text can be rebuilt from their string form. script stops at the first matching
                // end tag, while other names count nested start tags of the same name.
                if (!isCloseTag  && builder.customTags.get(name.toLowerCase()) != null) {
                    String tag = name.toLowerCase();
                    parseAttributes();
                    if ("script".equalsIgnoreCase(tag)) {
                        builder.handleCustomTag(tag,
                                            readElementUntilClose(tag, builder.currentAttributes != null
                                                                            ? builder.currentAttributes.toString()
                                                                            : null));
                    } else {
                        builder.handleCustomTag(tag,
                                        readNestedElement(tag, builder.currentAttributes != null
                                                                        ? builder.currentAttributes.toString()
                                                                        : null));

                    }
                    inTagName = 0;
                    continue;
                }

                if ("style".equalsIgnoreCase(name)) {
                    // A style start tag still goes through normal tag processing below. Its body
                    // is read raw on the pass after its '>'. A style end tag clears inStyle and is
                    // sent like any other close tag.
                    inStyle = !isCloseTag? 1 : 0;
                } else if (!isCloseTag && "xmp".equalsIgnoreCase(name)) {
                    name = name.toLowerCase();
                    parseAttributes();

                    builder.setCurrentTag(name, false);
                    builder.processToken();
                    // Worked case: for "<xmp>a<b></xmp>", content is that string, openEnd is 4 and
                    // closeStart is 9. The text "a<b>" is sent unparsed between the open and close
                    // tokens.
                    String content = readNestedElement(name, builder.currentAttributes != null
                        ? builder.currentAttributes.toString()
                        : null);
                    int openEnd = content.indexOf('>');
                    int closeStart = content.lastIndexOf("</");
                    if (openEnd >= 0 && closeStart > 0) {
                        builder.handleText(content.substring(openEnd + 1, closeStart));
                    }

                    builder.setCurrentTag(name, true);
                    builder.processToken();

                    inTagName = 0;
                    continue;
                }
                else if (name.charAt(0) == 0) { // tag name followed by an invalid character
                    builder.handleText("<" + (isCloseTag? "/" : "") + name.substring(1));
                    inTagName = 0;
                    continue;
                }

                // The name's attributes are parsed on the following passes while inTagName is 1.
                name = name.toLowerCase().intern();
                inTagName = 1;
                builder.setCurrentTag(name, isCloseTag);
            }
            else { // text
                String txt = readText();
                // null means no text was gathered, or a character reference decoded to a negative
                // value.
                if (txt == null) continue;
                // Removes every "]]>" in the chunk and leaves CDATA mode. For example, "x]]>y"
                // becomes "xy".
                if (inCdata && txt.indexOf("]]>") >= 0) {
                    txt = txt.replaceAll("\\]\\]\\>","");
                    inCdata = false;
                }
                // seenContent decides whether page header, footer, background and watermark tags
                // are still passed on raw.
                if (!seenContent && txt.trim().length() > 0) {
                    seenContent = true;
                }
                builder.handleText(txt);
            }
        }
    }

    /**
     * Copies input word for word up to and including "</tagName>". Each char is lower-cased and
     * matched against the end token, and a mismatch restarts the match at its first char. If input
     * ends first, it returns what it has read.
     */
    private String readRawUntilEndTag(String tagName) throws IOException
    {
        byte[] endToken = ("</" + tagName + ">").getBytes();
        int pos = 0;
        buffer.setLength(0);
        while (pos < endToken.length) {
            int ch = readChar();
            if (ch < 0)
                break;
            buffer.append((char)ch);
            if (Character.toLowerCase(ch) == endToken[pos]) {
                ++pos;
            } else {
                pos = 0;
            }
        }
        return buffer.toString();
    }

    /**
     * @return false if a comment start was found inside the tag,
     * true otherwise
     * @throws IOException
     */
    private boolean parseAttributes() throws IOException {
        int ch;
        // Each pass handles one attribute or one run of junk. The loop ends only on '>', '/', end
        // of input or "<!--", and it always stops before that char so the caller sees it.
        while (true) {
            String attrName;

            // skip the 1st whitespaces
            ch = nextNonWhitespace();

            // Attribute names may start with an ASCII letter, '_', ':' or any char from 0xC0 up.
            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')
                    || ch == '_' || ch == ':' || ch >= 0xC0) {
                // valid attribute name
            } else {
                if (ch == '>' || ch == '/' || ch < 0) {
                    break; // do not discard those chars, they'll be parsed by a
                           // caller
                }
                if (ch == '\"' || ch == '\'') {
                    // The quote is still unread, so the discarded run starts with the quote itself
                    // and runs to whitespace, '>' or "/>".
                    readUnquotedValue(); // discard the invalid data - like
                                         // quotes
                    continue;
                }
                else if (ch == '<') { // a special case: unclosed tag
                    // If the '<' opens "<!--", it returns false with the '<' unread, so the caller
                    // closes the tag and the comment is parsed next. For any other '<', the run is
                    // discarded; in "<a href=x <b>", "<b" is dropped.
                    mark(4);
                    readChar();
                    if (readChar() == '!' && // "<!--" means start of comment
                        readChar() == '-' &&
                        readChar() == '-')
                    {
                      rewind();
                      return false;
                    }
                    rewind();
                }
                readUnquotedValue(); // discard the
                                     // invalid data - like
                                     // quotes
                continue;
            }

            // read the attribute name
            attrName = readTagName(false).toLowerCase().intern();
            // find the attribute value
            if (nextNonWhitespace() != '=') {
              builder.addAttribute(attrName, null);
              continue;
            }

            readChar();
            String value = readAttributeValue();

            // A missing value, as in "a= >", is recorded as null, the same as a bare name.
            if (value == null) {
              builder.addAttribute(attrName, null);
              continue;
            }

            // translate entities in the value name
            value = builder.expandVariables(value);

            // The flag is true only for a type attribute on li or ol.
            builder.addAttributeWithFlag(attrName, value, (("li".equals(builder.currentTag) || "ol".equals(builder.currentTag))
                                                                    && "type".equals(attrName)));
        }

        // End of input inside a tag records UNEXPECTED_EOF at the current line, but the method
        // still returns true.
        if (ch < 0) {
            addError("UNEXPECTED_EOF");
        }
        return true;
    }

    /**
     * Peeks past whitespace and chooses a reader by the char found: 34 is a double quote and 39 a
     * single quote. The quote itself is consumed by readQuotedValue.
     */
    private String readAttributeValue() throws IOException {
        switch (nextNonWhitespace()) {
            case 34:
                return readQuotedValue(DOUBLE_QUOTE);

            case 39:
                return readQuotedValue(SINGLE_QUOTE);

            default:
                return readUnquotedValue();
        }
    }

    /**
     * Collects chars until "-->" and returns them without it. A fresh two-char mark before each
     * check lets a lone '-' or "--" not followed by '>' be rewound and kept, so " a-b " comes from
     * "<!-- a-b -->". At end of input it returns the partial text, or null if there is none.
     */
    private String readComment() throws IOException {
        buffer.setLength(0);
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                return (buffer.length() > 0) ? buffer.toString() : null;
            }
            mark(2);
            if (ch == '-' && readChar() == '-' && readChar() == '>') {
                return buffer.toString();
            }
            rewind();
            buffer.append((char) ch);
        }
    }

    private String readSvgElement() throws IOException {
        buffer.setLength(0);
        buffer.append("<svg");
        // nesting depth of svg elements
        int depth = 1;
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                return (buffer.length() > 0) ? buffer.toString() : null;
            }
            if (ch == '<') {
                mark(4);
                int ch1 = readChar();
                int ch2 = readChar();
                int ch3 = readChar();
                int ch4 = readChar();
                if (((ch1 == 's' || ch1 == 'S') && (ch2 == 'v' || ch2 == 'V') && (ch3 == 'g' || ch3 == 'G'))) {
                    depth += 1;
                } else if (ch1 == '/' && (ch2 == 's' || ch2 == 'S') && (ch3 == 'v' || ch3 == 'V') && (ch4 == 'g' || ch4 == 'G')) {
                    depth -= 1;
                    if (depth == 0) {
                        buffer.append("</svg>");
                        skipDeclaration(); // skip till close '>'
                        return buffer.toString();
                    }
                }
                rewind();
            }
            buffer.append((char) ch);
        }
    }

    /**
     * Re-reads a custom element as raw markup. It rebuilds "<tag attrs", then copies chars until
     * the end tag at the start tag's nesting depth, and returns the whole element with a
     * lower-case end tag built from tagName.
     */
    private String readNestedElement(String tagName, String attributes) throws IOException {
        CustomTag customTag = builder.customTags.get(tagName);
        boolean isEmptyTag = customTag != null && customTag.isEmptyTag();
        buffer.setLength(0);
        buffer.append("<").append(tagName);
        if (attributes != null && attributes.trim().length() > 0) {
            buffer.append(" ").append(attributes);
        }
        // nesting depth of elements with the same tag name
        int depth = 1;
        // Until the start tag's '>' has been passed, "/>" ends the element at once with an
        // explicit end tag added. For example, "<x a=1/>" becomes "<x" plus the attributes and
        // "></x>".
        boolean enableSplittingTag = true;
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                return (buffer.length() > 0) ? buffer.toString() : null;
            }
            if (ch == '/' && enableSplittingTag) {
                mark(1);
                int ch1 = readChar();
                rewind();
                if (ch1 == '>') {
                    readChar(); // close bracket
                    buffer.append("></").append(tagName).append(">");
                    return buffer.toString();
                }
            }
            // For a tag the builder marks empty, the first '>' ends the element, so "<br>" becomes
            // "<br></br>".
            if (ch == '>') {
              if (isEmptyTag) {
                buffer.append((char)ch);
                buffer.append("</").append(tagName).append(">");
                return buffer.toString();
              }
              enableSplittingTag = false;
            }
            // Looks ahead by the name's length plus one, then rewinds to just after the '<'.
            // Worked case for tag "box": in ">a<box>b</box>c</box>", depth goes 1, 2, 1, 0.
            // Everything through the second end tag is returned.
            if (ch == '<') {
                mark(tagName.length() + 1);
                int[] ahead = new int[tagName.length() + 1];
                for (int i = 0; i <= tagName.length(); i++) {
                    ahead[i] = readChar();
                }
                rewind();
                if (ahead[0] == '/') { // closing of the tag
                    for (int i = 1; i <= tagName.length(); i++) {
                        if (Character.toLowerCase(ahead[i]) != Character.toLowerCase(tagName.charAt(i - 1))) break;
                        if (i == tagName.length()) {
                            depth -= 1;
                            if (depth == 0) {
                                buffer.append("</").append(tagName).append(">");
                                // The '<' was consumed but not copied. skipDeclaration consumes
                                // the rest of the end tag through its '>'.
                                skipDeclaration(); // skip till close '>'
                                return buffer.toString();
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < tagName.length(); i++) {
                        if (Character.toLowerCase(ahead[i]) != Character.toLowerCase(tagName.charAt(i))) break;
                        if (i == (tagName.length() - 1)) {
                            depth += 1;
                        }
                    }
                }
            }
            buffer.append((char) ch);
        }
    }

    /**
     * Works like readNestedElement but ends at the first matching end tag with no depth count. For
     * script, a "<script" inside the body is copied as plain text.
     */
    private String readElementUntilClose(String tagName, String attributes) throws IOException {
        CustomTag customTag = builder.customTags.get(tagName);
        boolean isEmptyTag = customTag != null && customTag.isEmptyTag();
        buffer.setLength(0);
        buffer.append("<").append(tagName);
        if (attributes != null && attributes.trim().length() > 0) {
            buffer.append(" ").append(attributes);
        }
        boolean enableSplittingTag = true;
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                return (buffer.length() > 0) ? buffer.toString() : null;
            }
            if (ch == '/' && enableSplittingTag) {
                mark(1);
                int ch1 = readChar();
                rewind();
                if (ch1 == '>') {
                    readChar(); // close bracket
                    buffer.append("></").append(tagName).append(">");
                    return buffer.toString();
                }
            }
            if (ch == '>') {
              if (isEmptyTag) {
                buffer.append((char)ch);
                buffer.append("</").append(tagName).append(">");
                return buffer.toString();
              }
              enableSplittingTag = false;
            }
            if (ch == '<') {
                mark(tagName.length() + 1);
                int[] ahead = new int[tagName.length() + 1];
                for (int i = 0; i <= tagName.length(); i++) {
                    ahead[i] = readChar();
                }
                rewind();
                if (ahead[0] == '/') { // for closing of the tag
                    for (int i = 1; i <= tagName.length(); i++) {
                        if (Character.toLowerCase(ahead[i]) != Character.toLowerCase(tagName.charAt(i - 1))) break;
                        if (i == tagName.length()) {
                            buffer.append("</").append(tagName).append(">");
                            skipDeclaration(); // skip till close '>'
                            return buffer.toString();
                        }
                    }
                } else {
                    for (int i = 0; i < tagName.length(); i++) {
                        if (Character.toLowerCase(ahead[i]) != Character.toLowerCase(tagName.charAt(i))) break;
                    }
                }
            }
            buffer.append((char) ch);
        }
    }

    /**
     * Returns the raw text before "</style", matched without regard to case. The '<' of that end
     * tag is consumed and "/style>" is left for the main loop. At end of input it returns what was
     * read, or null if nothing was.
     */
    private String readStyleBody() throws IOException {
        buffer.setLength(0);
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                return (buffer.length() > 0) ? buffer.toString() : null;
            }
            if (ch == '<') {
                mark(6);
                int ch1 = readChar();
                int ch2 = readChar();
                int ch3 = readChar();
                int ch4 = readChar();
                int ch5 = readChar();
                int ch6 = readChar();
                rewind();
                if (ch1 == '/'
                    && (ch2 == 's' || ch2 == 'S')
                    && (ch3 == 't' || ch3 == 'T')
                    && (ch4 == 'y' || ch4 == 'Y')
                    && (ch5 == 'l' || ch5 == 'L')
                    && (ch6 == 'e' || ch6 == 'E'))
                {
                    return buffer.toString();
                }
            }
            buffer.append((char) ch);
        }
    }

    /**
     * Skips whitespaces and returns the next non-whitespace character found,
     * without consuming it.
     */
    private int nextNonWhitespace() throws IOException {
        int ch;
        while (true) {
            // A fresh mark before each read lets the non-whitespace char be pushed back. Char 12
            // is form feed.
            mark(1);
            ch = readChar();
            if (ch < 0) { // EOF
                return ch;
            }
            switch (ch) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
            case 12:

                continue;

            default:
                rewind();
                return ch;
            }
        }
    }

    /**
     * Because mark replaces any earlier mark, a peek between a caller's own mark and rewind moves
     * the point that rewind returns to.
     */
    private int peekChar() throws IOException {
        mark(1);
        int ch = readChar();
        rewind();
        return ch;
    }

    /**
     * Skips everything till after the current tag.
     * Quoted and bracketed parts are skipped as a whole.
     * A '<' inside a quoted part that opens a new tag stops the skipping
     * before that '<'.
     * Otherwise positioned after the closing '&gt;' char.
     */
    private void skipDeclaration() throws java.io.IOException {
        // deQuote holds the char that closes the current quoted or bracketed part, or 0 outside
        // one. deLt counts '<' chars seen inside that part.
        char deQuote = 0;
        int deLt = 0;
        while (true) {
            mark(1);
            int ch = readChar();
            char c = (char)ch;
            if (ch < 0) {
                return;
            }
            switch (ch) {
            // A '<' outside any part is ignored. Inside a part the first one is counted, and
            // another while one is counted stops the skip before it.
            case '<':
                if (deLt > 0) {
                    rewind();
                    // bomb out if a new tag starts
                    return;
                }
                if (deQuote != 0) {
                    deLt += 1;
                    break;
                }
                continue;

            // A '>' first closes a counted inner '<'. Otherwise it ends the skip only outside a
            // part; inside one it falls through to the quote case, where it matches nothing.
            case '>':
                if (deLt > 0) {
                    deLt -= 1;
                    break;
                }
                if (deQuote == 0)
                    return;

            case '\"':
            case '\'':
            case '[':
            case ']':
                // Closing a part also forgets counted '<' chars. In "<!DOCTYPE x [ <!ENTITY a
                // \"b\"> ]>", the bracket part absorbs the inner tag, and the final '>' ends the
                // skip.
                if (deQuote == c) {
                    deQuote = 0;
                    deLt = 0;
                } else if (deQuote == 0) {
                    deQuote = ch == '[' ? ']' : (char) ch;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Called after '&' has been consumed. It returns the decoded value, or '&' with the position
     * just after the '&' so the following chars are read as text.
     */
    private int readCharacterReference() throws IOException {
        mark(1);
        int next = readChar();
        if (next == '\n' || next == '\r') { // return back if newline is reached
          rewind();
          return '&';
        }
        rewind();
        mark(ColorUtil.maxEntityNameLength + 1);
        entityBuffer.setLength(0);

        // get entity characters
        int i = 0;
        // Collects letters, '#', '-', '_' and, after the first char, digits, up to
        // maxEntityNameLength+1 chars.
        while (i <= ColorUtil.maxEntityNameLength) {
            int ch = readChar();
            // With ';', "#x" means hexadecimal and "#" decimal, and the number is replaced by its
            // entry in entityCodes when one exists. "&#65;" gives 65 unless entityCodes maps 65
            // elsewhere, while "&#X41;" fails to parse and gives '&'.
            if (ch == ';') {
                // ending character ';' is reached
                String entityString = entityBuffer.toString();
                if (entityString.startsWith("#")) {
                    try {
                        int val;
                        if (entityString.startsWith("#x")) {
                            val = Integer.parseInt(entityString.substring(2), 16);
                        } else {
                            val = Integer.parseInt(entityString.substring(1));
                        }
                        Integer resolvedValue = (Integer)ColorUtil.entityCodes.get(new Integer(val));
                        if (resolvedValue != null) {
                            val = resolvedValue.intValue();
                        }
                        return val;
                    } catch (NumberFormatException e) {
                        rewind();
                        return '&';
                    }
                }
                Integer code = (Integer)ColorUtil.entityCodes.get(entityString);
                if (code == null) {
                    rewind();
                    return '&';
                }
                return code.intValue();
            }
            if ((('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')) ||
                (i > 0 && ('0' <= ch && ch <= '9')) ||
                ch == '#' || ch == '-' || ch == '_')
            {
                // case when entity character is itself in allowable range
                entityBuffer.append((char) ch);
                i += 1;
                continue;
            }

            // if invalid entity character was found
            String entityString = entityBuffer.toString();

            // numeric character references like &#XXX without ';'
            if (entityString.startsWith("#")) {
                rewind();
                // get value of numeric entity
                try {
                    int val;
                    if (entityString.startsWith("#x")) {
                        val = Integer.parseInt(entityString.substring(2), 16);
                        skipChars(entityString.length());
                    } else {
                        val = Integer.parseInt(entityString.substring(1));
                        skipChars(entityString.length());
                    }
                    // get entity symbol code from entity value
                    Integer resolvedValue = (Integer)ColorUtil.entityCodes.get(new Integer(val));
                    if (resolvedValue != null) {
                        val = resolvedValue.intValue();
                    }
                    return val;
                } catch (NumberFormatException e) {
                    return '&';
                }
            }


            // parse named character references
            // get entity symbol code from entity name
            Integer code = (Integer)ColorUtil.entityCodes.get(entityString);
            if (code == null) {
                rewind();
                return '&';
            }
            rewind();
            skipChars(entityString.length());
            return code.intValue(); // returns decoded entity
        }
        // The loop only ends this way after more allowed chars than maxEntityNameLength with no
        // stop, which is not treated as a reference.
        rewind();
        return '&';
    }

    /**
     * Gathers text up to the next '<', which is left unread, or up to end of input. Along the way
     * it expands character references and, when the builder has a data map and dynamic data is
     * enabled, "$[key]" placeholders.
     */
    private String readText() throws IOException {
        buffer.setLength(0);
        while (true) {
            mark(1);
            int ch;
            try {
                 ch = peekChar();
            } catch (Exception e) {
                ch = -1;
            }

            if (ch < 0 /*EOF*/)
                return buffer.length() > 0? buffer.toString() : null;

            ch = readChar();
            if (ch == '&') {
                ch = readCharacterReference();
                // A reference decoding to 0, as "&#0;" does, adds nothing. A negative one makes
                // readText return null, and the text gathered so far is not returned.
                if (ch == 0) continue;
                if (ch < 0) return null;
            } else if (ch == '$' && builder.hasDataMap() && builder.isDynamicDataEnabledFlag()) {
              // 91 is '['; a '$' followed by anything else falls through and is kept as text. The
              // key is the text between '[' and the first ']' that follows at least one char. For
              // "$[name]" with a known variable, the value is pushed as a new stream in the
              // current encoding and the text before the placeholder is returned. The value is
              // read next, then the rest of this stream.
              if (peekChar() == 91) {
                int[] keyChars = new int[256];
                keyChars[0] = '$';
                keyChars[1] = readChar();
                int i = 2;
                for (; i < (255); i++) {
                  mark(1);
                  keyChars[i] = readChar();
                  // '&' or '<' inside a placeholder ends this text chunk. The chars gathered so
                  // far are kept as literal text and that char is left unread.
                  if (keyChars[i] == '&' || keyChars[i] == '<') {
                    for (int j = 0; j < i; j++) {
                      buffer.append(codePointToString(keyChars[j]));
                    }
                    rewind();
                    return buffer.toString();
                  } else if (keyChars[i] == '>' || Character.isWhitespace(keyChars[i])) {
                    break;
                  } else if (keyChars[i] == ']' && i > 2) {
                    String key = new String(keyChars, 2, i - 2);
                    if (builder.hasVariable(key)) {
                      if (open(new ByteArrayInputStream(builder.getDynamicValue(key).getBytes(getEncodingName())), getEncodingName(), null)) {
                        return buffer.toString();
                      }
                      i = -1;
                    }
                  }
                }
                for (int j = 0; j <= i; j++) {
                  buffer.append(codePointToString(keyChars[j]));
                }
                continue;
              }
            } else if (ch == '<') {
                rewind();
                return buffer.length() > 0? buffer.toString() : null;
            }

            buffer.append(codePointToString(ch));
        }

    }

    /**
     * Values 0x7F to 0x9F are first passed through ColorUtil.remapCodePoint. Values above 0xFFFF
     * become a UTF-16 surrogate pair.
     */
    public static String codePointToString(int codePoint) {
      if (codePoint > 0x7E && codePoint < 0xA0) {
        codePoint = ColorUtil.remapCodePoint(codePoint);
      }
      if (codePoint < 65536) {
        return Character.toString((char) codePoint);
      }

      // Worked case: 0x1F600 minus 65536 is 62976. 62976/1024 is 61, giving 55357 (0xD83D), and
      // 62976%1024 is 512, giving 56832 (0xDE00).
      codePoint -= 65536;
      return new String(new char[] {
                (char) ((codePoint / 1024) + 55296),
                (char) ((codePoint % 1024) + 56320)
        });
    }

    /**
     * Reads a tag name (tagMode true) or an attribute name (false) and leaves the delimiter
     * unread. It returns null when nothing was read, and the name when it stopped at whitespace,
     * '>', '/' or, for attributes, '='. If it stopped elsewhere, tag mode returns the name
     * prefixed with '\0' and attribute mode returns "".
     */
    private String readTagName(boolean tagMode) throws IOException {
        buffer.setLength(0);
        int ch;
        int charCount = -1;
        while (true) {
            charCount += 1;
            mark(1);
            ch = readChar();
            if (ch < 0) {
                return buffer.length() > 0? buffer.toString() : null; // return what we found; otherwise report failure
            }
            // Only the first char must be valid. After that any char is kept until a delimiter:
            // any char up to space, '>', or '=' for attributes. So "<a.b>" reads "a.b".
            boolean validFirst = ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') ||
                                 (!tagMode && (ch == ':' || ch == '_')) || ch >= 0xC0;
            boolean delimiter = ch <= ' ' || ch == '>' || (!tagMode && ch == '=');
            if (charCount == 0 ? !validFirst : delimiter) {
                break;
            }
            // "/>" ends the name before the '/'. Any other '/' is kept together with the char
            // after it, so "<a/b>" gives "a/b".
            if (ch == '/') {
                // may be the end of an empty tag
                rewind();
                mark(2);
                readChar();
                ch = readChar();
                if (ch == '>') {
                    rewind();
                    return buffer.length() > 0? buffer.toString() : null;
                }
                buffer.append('/');
            }
            buffer.append((char) ch); // adding character to current tag name
        }
        // Undoes only the last read, because the mark is renewed before each char.
        rewind(); // set position before the delimiter or invalid character

        if (buffer.length() == 0) {
            return null;
        }
        if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == 12 ||
                ch == '/' || ch == '>' || (!tagMode && ch == '=')) {
            return buffer.toString(); // if current character is correct tag delimeter
        } else {
            if (tagMode) {
                return '\0' + buffer.toString(); // force different from null
            } else {
                return "";
            }
        }
    }

    /**
     * Reads up to whitespace, '>', "/>" or end of input, leaving the stopper unread, and returns
     * null if nothing was read. A '/' not followed by '>' is kept, and the char after it is read
     * again, so "a/b>" gives "a/b".
     */
    private String readUnquotedValue() throws IOException {
        buffer.setLength(0);
        while (true) {
            mark(2);
            int ch = readChar();
            if (ch < 0 /*EOF*/ ||
                ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == 12 ||
                ch == '>')
            {
                rewind();
                break;
            }
            if (ch == '/' && readChar() == '>') {
              // "/>" => end of an empty tag
              rewind();
              break;
            }
            if (ch == '/') {
              rewind();
              readChar();
            }
            buffer.append((char) ch);
        }
        return buffer.length() > 0? buffer.toString() : null;
    }

    private String readQuotedValue(Character quote) throws IOException {
        // The opening quote is read from the stream and becomes the terminator. References
        // decoding to 0 add nothing, and at end of input the text so far is returned. An empty
        // value like a="" gives "".
        int q = readChar();

        valueBuffer.setLength(0);
        while (true) {
            mark(1);
            int ch = readChar();
            if (ch < 0 || (ch == q && openQuotes.isEmpty())) {
                return valueBuffer.toString();
            } else if (ch == '&') {
                ch = readCharacterReference();
                if (ch == 0) continue;
                if (ch < 0) return null;
            }
            valueBuffer.append((char) ch);
        }
    }

    /**
     * Gives null rather than an empty iterator when no error was recorded.
     */
    public Iterator getErrors() {
        return errors == null ? null : errors.iterator();
    }

    private void addError(String code) {
        addErrorEntry(lineNumber, code);
    }

    private void addErrorEntry(int lineNo, String text) {
        // The list is created on the first error.
        if (errors == null)
            errors = new Vector();
        errors.add(new ParseErrorEntry(lineNo, text));
    }

    /**
     * buff must be at least prefix.length long. open passes its 64-byte buffer, whose unread tail
     * stays zero.
     */
    private boolean startsWith(byte[] buff, byte[] prefix)
    {
      for (int i = 0; i < prefix.length; ++i)
      {
        if (prefix[i] != buff[i])
          return false;
      }

      return true;
    }

    public String getEncodingName()
    {
      // Holds the encoding of the most recently opened stream. It is not restored when a nested
      // stream ends.
      return encoding;
    }


    /**
     * Pushes a new reader, suspending the current one. startTag, if given, is replayed as a start tag
     * when the new stream ends. Returns false when 10 readers are already suspended. Note that
     * lineNumber restarts at 1 for every stream.
     */
    public boolean open(InputStream stream, String encoding, ElementToken startTag) throws IOException
    {
            // The limit counts suspended readers, so at most 11 streams are open at once.
            if (readerStack.size() >= 10)
                return false;
            lineNumber = 1;

            // Up to 64 bytes are peeked and then reset. A UTF-8 mark keeps UTF8 and a UTF-16 mark
            // selects UTF-16. A leading zero byte selects unmarked big-endian UTF-16, and a zero
            // second byte selects little-endian, as with 'a' encoded little-endian, which starts
            // 0x61 0x00.
            if (encoding == null) {
               this.encoding = "UTF8"; // default, if there is no a BOM

               // Wrapped so the peeked bytes can be pushed back with reset.
               if (!stream.markSupported())
                    stream = new BufferedInputStream(stream);

               byte[] buf = new byte[64];
               stream.mark(buf.length);
               int count = stream.read(buf);
               stream.reset();

               if (!startsWith(buf, UTF8_BOM)) {
                 if (startsWith(buf, UTF16_BE_BOM) || startsWith(buf, UTF16_LE_BOM)) {
                   this.encoding = "UTF-16";
                 } else if (buf[0] == 0 && buf[1] != 0) { // UTF16 Big Endian unmarked stream
                   this.encoding = "UnicodeBigUnmarked";
                 } else if (count > 1 && buf[0] != 0 && buf[1] == 0) { // UTF16 Little Endian unmarked stream
                   this.encoding = "UnicodeLittleUnmarked";
                 }
               }
            } else {
               this.encoding = encoding;
            }

            // The current reader is suspended before it is replaced, and readChar resumes it when
            // the new stream ends.
            if (reader != null) {
                readerStack.push(reader);
            }
            if (startTag != null) {
              tokenStack.push(startTag);
            }
            reader = new java.io.BufferedReader(new InputStreamReader(stream, this.encoding));
            return true;
    }

    /**
     * readAhead is counted in chars and must cover every read before the matching rewind, or reset
     * can fail.
     */
    private void mark(int readAhead) throws IOException {
        reader.mark(readAhead);
        savedLineNumber = lineNumber;
        savedLastWasCr = lastWasCr;
    }

    private void skipChars(int amount) throws IOException {
        for (int i = 0; i < amount; i++) {
            readChar();
        }
    }

    /**
     * Tracking newline chars, updating <code>lineNumber</code> property.
     * @return Character code read, or -1 for EOF.
     */
    private int readChar() throws IOException {
        // At the end of a nested stream, it closes that stream and replays a queued start tag
        // through the builder. It then resumes the suspended reader and returns that reader's next
        // char, so callers see one continuous input. It returns -1 only at the end of the
        // outermost stream.
        int ch = reader.read();
        if (ch < 0) {
            if (readerStack.isEmpty()) {
              return ch;
            }
            reader.close();
            if (!tokenStack.isEmpty()) {
              ElementToken startTag = tokenStack.pop();
              builder.handleStartTag(startTag);
            }
            reader = readerStack.pop();
            mark(1); // need to call a normal mark() to save pos correctly
            ch = readChar();
        }
        // '\r', '\n' and "\r\n" each count as one line break, because a '\n' right after '\r' is
        // not counted again.
        if (ch == '\r') {
            lineNumber += 1;
            lastWasCr = true;
        } else {
            if (ch == '\n' && !lastWasCr) {
                lineNumber += 1;
            }
            lastWasCr = false;
        }
        return ch;
    }

    private void rewind() throws IOException {
        // Resets the reader and restores the line counters saved by the matching mark, so
        // lookahead never changes lineNumber.
        reader.reset();
        lineNumber = savedLineNumber;
        lastWasCr = savedLastWasCr;
    }

}
