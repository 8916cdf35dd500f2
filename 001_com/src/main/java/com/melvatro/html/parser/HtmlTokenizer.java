/*
 * Turns a character stream of HTML into calls on an HtmlDocumentHandler: start and end elements,
 * attributes, text, comments, style blocks, and raw markup for custom tags and page decorations.
 * parse opens the input with pushInput, registers the tokenizer with the handler and runs
 * parseDocument. parseDocument's loop peeks one character at a time and hands off to small readers
 * for names, attribute values, entities, text and raw element bodies. All lookahead goes through
 * markInput, readChar and resetInput, which keep the line counter in step with the reader mark.
 * Input can be nested: pushInput suspends the current reader on a stack of at most ten, and
 * readChar resumes it when the inner one ends, so variable values are read as if they were part of
 * the document. Most readers reuse the shared buffer, so each result is turned into a String
 * before the next reader runs.
 */
package com.melvatro.html.parser;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.HtmlDocumentHandler;
import com.melvatro.html.parser.tokens.ParserToken;
import com.melvatro.util.CharMapping;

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

/**
 * Splits HTML input into a sequence of tokens and passes them to the document handler.
 */

public class HtmlTokenizer {

    /**
     * The handler receiving every token; it is set before parseDocument runs, and readChar also
     * uses it to hand back the token of a finished nested input.
     */
    private HtmlDocumentHandler document;

    // Set once non-blank text has been emitted.
    public boolean textSeen;
    /**
     * Set when "<![CDATA[" has been read; the content is then read as ordinary text, and the flag
     * is cleared by the first text chunk containing "]]>", from which every "]]>" is removed.
     */
    public boolean inCdata;

    public static final String FILE_ENCODING        = "file.encoding";
    public static final String ENCODING_CHANGE_PREFIX = "ENCODING_CHANGE: ";
    /**
     * A failed peek whose exception message starts with this prefix is rethrown out of
     * parseDocument instead of being treated as end of input.
     */
    public static final String IN_BODY_STYLE_PREFIX   = "IN_BODY_STYLE: ";
    public static final String CHARSET_PREFIX         = "charset=";

    /**
     * Charset name of the most recently pushed input, chosen by pushInput; readText encodes
     * variable values with it before pushing them back as input.
     */
    String encoding;
    Reader reader;
    /**
     * Readers suspended by pushInput, innermost last; readChar pops one whenever the current
     * reader ends, and getReaderDepth reports the size.
     */
    Stack<Reader> readerStack = new Stack<>();

    /**
     * Tokens given to pushInput; when a nested reader ends, readChar pops the newest one and
     * passes it to the handler's setCurrentToken.
     */
    Stack<ParserToken> tokenStack = new Stack<>();

    /**
     * Scratch buffer shared by most readers; each clears it on entry, so a caller must keep the
     * returned String rather than the buffer.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Collects quoted attribute values in readQuotedValue; entities inside them are decoded
     * through entityBuffer.
     */
    private StringBuilder valueBuffer = new StringBuilder();
    /**
     * Holds the entity name being read by readEntity, such as "#x41" or "amp", without the '&' and
     * ';'.
     */
    private StringBuilder entityBuffer = new StringBuilder();

    /**
     * Current line, restarting at 1 for each pushed input; a CR and a lone LF each add one, so a
     * CRLF pair counts as a single break.
     */
    int lineNumber;
    boolean lastWasCr;
    /**
     * Copies taken by markInput so that resetInput can undo line counting for characters that were
     * only read ahead.
     */
    int savedLineNumber;
    boolean savedLastWasCr;
    /**
     * Lazily created list of ParseError entries, null until addErrorAt records the first one.
     */
    Vector errors;
    /**
     * readQuotedValue ends a value at its closing quote only while this stack is empty.
     */
    Stack nestedQuotes = new Stack();

    String charsetName;

    Hashtable emptyElements = new Hashtable();

    /**
     * Byte prefixes compared by pushInput against the first bytes of an input whose charset is not
     * given.
     */
    private static byte[] UTF8_BOM = new byte[]{
            (byte) 0xef, (byte) 0xbb, (byte) 0xbf};

    private static byte[] UTF16_BE_BOM = new byte[]{
            (byte) 0xfe, (byte) 0xff};

    private static byte[] UTF16_LE_BOM = new byte[]{
            (byte) 0xff, (byte) 0xfe};

    /**
     * Boxed quote characters; comparisons with int characters unbox them to their char values.
     */
    private static final Character SINGLE_QUOTE = '\'';
    private static final Character DOUBLE_QUOTE = '"';

    /**
     * Copy of the keepSpaces argument of parse, which is also set on the handler.
     */
    private boolean keepSpaces;

    /**
     * Starts as the handler's initialScanMode when parse runs; setScanMode replaces it.
     */
    private int scanMode = 0;


    public void setScanMode( int mode) {
        this.scanMode = mode;
    }


    /**
     * Number of suspended readers: 0 while the top-level input is read, one more for each nested
     * pushInput still open.
     */
    public int getReaderDepth() {
        return readerStack.size();
    }

    /**
     * The stream is opened first because parseDocument begins by marking and reading the reader,
     * and the handler receives this tokenizer through setSource before any token is sent. A null
     * encoding lets pushInput pick the charset from the first bytes.
     */
    public void parse( HtmlDocumentHandler document, InputStream in, String encoding,
                       boolean keepSpaces,
                       Properties properties
    ) throws IOException {
        pushInput( in, encoding, null);
        document.setSource( this);
        this.document = document;
        this.document.keepSpaces = keepSpaces;
        this.scanMode = document.initialScanMode;
        this.keepSpaces = keepSpaces;
        this.parseDocument( document, properties);
    }


    /**
     * Skips a byte order mark among the first decoded characters, then loops until the input is
     * exhausted. Each pass peeks one character and handles one thing: the rest of an open tag, the
     * body of a style element, a construct after '<', or a run of text. The flags inStartTag and
     * inPendingStyle carry state from one pass to the next.
     */
    private void parseDocument( HtmlDocumentHandler document, Map<Object, Object> properties) throws IOException {
        /*
         * Read the byte order mark
         */
        this.markInput( 4);
        int[] buffer = new int[4];
        int byteOrder = 0;
        // Each decoded character is split into its low and high byte, so a mark decoded as U+FEFF
        // becomes 0xFF, 0xFE in buffer[0] and buffer[1], matches the second check and gives
        // byteOrder 1, one character to skip. Plain text such as 'A' (0x41) has a zero high byte,
        // so no second character is read and byteOrder stays 0.
        buffer[0] = this.readChar();

        if (buffer[0] > 0) {
            buffer[1] = buffer[0] >> 8;
            buffer[0] &= 0xff;
        }

        if (buffer[1] > 0) {
            buffer[2] = this.readChar();
        }

        if (buffer[2] > 0) {
            buffer[3] = buffer[2] >> 8;
            buffer[2] &= 0xff;
        }

        if (((0xff & buffer[0]) == 0xfe) && ((0xff & buffer[1]) == 0xff)) {
            byteOrder = 1;
        }

        if (((0xff & buffer[0]) == 0xff) && ((0xff & buffer[1]) == 0xfe)) {
            byteOrder = 1;
        }

        if (((0xff & buffer[0]) == 0xef) && ((0xff & buffer[1]) == 0xbb) && ((0xff & buffer[2]) == 0xbf)) {
            byteOrder = 2;
        }

        if (((0xff & buffer[0]) == 0x00) && ((0xff & buffer[1]) == 0x00) && ((0xff & buffer[2]) == 0xfe) &&
                ((0xff & buffer[3]) == 0xff)) {
            byteOrder = 2;
        }

        if (((0xff & buffer[0]) == 0xff) && ((0xff & buffer[1]) == 0xfe) && ((0xff & buffer[2]) == 0x00) &&
                ((0xff & buffer[3]) == 0x00)) {
            byteOrder = 2;
        }

        // If no read hit end of input, the reader is rewound to the start and skipChars then drops
        // byteOrder characters; on empty input buffer[0] is -1, so nothing is rewound or skipped.
        if ((buffer[0] >= 0) && (buffer[1] >= 0) && (buffer[2] >= 0) && (buffer[3] >= 0)) {
            this.resetInput();
        }

        this.skipChars( byteOrder);

        /*
         * Parse the document
         */
        this.document = document;
        // inStartTag is true from the reading of a tag name until its end is handled;
        // inPendingStyle is true between a style start tag and its content.
        boolean inStartTag     = false;
        boolean inPendingStyle = false;
        boolean inPendingScript= false;

        while( true) {
            int ch = -1;

            try {
                ch = this.peekChar();
            }
            catch ( Exception e) {
                // a failed peek counts as end of input, except for in-body style signals
                String msg = e.getMessage();
                if ( msg != null && msg.startsWith( IN_BODY_STYLE_PREFIX)) {
                    throw e;
                }
            }

            // At end of input, a handler with a pending tag and an open body first gets a
            // PENDING_TAG end element, and the loop re-checks from the top. Only a finished
            // handler gets finish(); otherwise the loop stops after one more empty peek without
            // calling it.
            if ( ch < 0) {
                if (this.document.pendingTag != null && this.document.currentBody != null) {
                    // close the pending element first
                    this.document.newElement( MarkupStrings.PENDING_TAG.toString(), true);
                    this.document.flush();
                    continue;
                }
                if ( this.document.isFinished() ) {
                    this.document.finish();
                    break;
                }
                // peek one more time
                ch = this.peekChar();
                if ( ch < 0) break;
            }

            // Inside a tag (end tags set inStartTag too), the next character decides how it ends:
            // "/>" closes it as empty, '>' is consumed, a new '<' ends it without being consumed,
            // and anything else is read as attributes.
            if (inStartTag) {
                this.markInput(1);
                switch (ch) {
                    case '/':
                        this.readChar();
                        // For "/>" the start tag is flushed and an end element for the same name
                        // follows at once, so "<br/>" reaches the handler as a start and an end.
                        // If the character after '/' is not '>', both are consumed and the tag
                        // stays open.
                        if ( this.readChar() == '>') {
                            String currentTag = this.document.currentTag;
                            this.document.flush();
                            this.document.newElement( currentTag, true);
                            this.document.flush();
                            inStartTag = false;
                        }
                        continue;
                    case '<':
                        break;
                    case '>':
                        this.readChar();
                        break;
                    default:  // attributes of the current element
                        // parseAttributes leaves the stopping '>' or '/' unread for the next pass;
                        // it returns false only when "<!--" appears inside the tag, which is then
                        // ended here so the comment is parsed normally.
                        if ( !this.parseAttributes()) {
                            this.document.flush();
                            inStartTag = false;
                        }
                        continue;
                }
                String currentTag = this.document.currentTag;
                // These decoration tags are captured whole only before any non-blank text has been
                // seen. The start tag is rebuilt from the name and the attributes' string form,
                // and readRawUntilEndTag appends everything through the matching end tag, so the
                // inner markup is never tokenized.
                if ( !textSeen && ( "melvatro:page.header".equals( currentTag) || "melvatro:page.footer".equals( currentTag)
                        || "melvatro:page.background".equals( currentTag) || "melvatro:watermark".equals( currentTag)
                        || "melvatro-page-header".equals( currentTag) || "melvatro-page-footer".equals( currentTag)
                        || "melvatro-page-background".equals( currentTag) || "melvatro-watermark".equals( currentTag))) {
                    // page decorations are passed on as raw markup
                    String markup = "<" + currentTag
                            + (this.document.attributes == null ? "" : this.document.attributes.toString())
                            + ">" + this.readRawUntilEndTag( currentTag);
                    // The attributes are already written into the raw string, so they are cleared
                    // here.
                    this.document.attributes = null;
                    this.document.emitRawMarkup( markup);
                } else {
                    // For ordinary tags the collected start tag is flushed. An element the handler
                    // reports as empty gets an immediate end element, and one needing automatic
                    // closing gets an AUTO_CLOSE_TAG end element unless the handler suppresses
                    // that.
                    this.document.flush();
                    if ( this.document.isEmptyElement()) {
                        this.document.newElement( currentTag, true);
                        this.document.flush();
                    }
                    if ( this.document.needsAutoClose() && !this.document.autoCloseSuppressed) {
                        this.document.newElement( MarkupStrings.AUTO_CLOSE_TAG.toString(), true);
                        this.document.flush();
                    }
                }
                inStartTag = false;
                continue;
            }
            String currentTag = this.document.currentTag;

            boolean consumeOpen = true;
            // After a style start tag, the CSS text up to "</style" is emitted as one block.
            // Setting ch to '<' without consuming another character makes the code below parse the
            // remaining "/style>" as an end tag.
            if ( inPendingStyle) {
                // read up to </style>; the '<' has already been consumed
                this.document.emitStyle( this.readStyleContent());
                inPendingStyle = false;
                consumeOpen = false;
                ch = '<';
            } else if ( inPendingScript) {
                this.document.emitElement( currentTag, this.readElementRaw( currentTag,
                        this.document.attributes != null
                                ? this.document.attributes.toString() : null));
                inPendingScript = false;
                consumeOpen = false;
                ch = '<';
            }

            if ( ch == '<') {
                if ( consumeOpen) {
                    this.readChar();
                }
                // The character after '<' decides the construct: '?' or '%' starts a processing
                // instruction skipped up to '>', '!' a comment, CDATA section or declaration, and
                // anything else a tag name. A '<' at the very end of input produces no text.
                ch = -1;
                try {
                    ch = this.peekChar();
                }
                catch ( Exception e) {
                    // treated as end of input
                }
                if ( ch < 0) {
                    if ( this.document.isFinished() ) {
                        this.document.finish();
                        break;
                    }
                    ch = this.peekChar();
                    if ( ch < 0) {
                        break;
                    }
                }

                boolean endTag = false;

                if ((ch == '?') || (ch == '%')) {
                    this.readChar();
                    this.skipBogusContent();
                }
                else if( ch=='!') {
                    this.readChar();   // !
                    this.markInput(2);
                    ch = this.readChar();
                    // Only the exact sequence "[CDATA[" enters CDATA mode; characters are consumed
                    // one by one, so on the first mismatch skipBogusContent continues from that
                    // point to the closing '>'. Anything after "<!" other than "--", such as a
                    // doctype, is skipped the same way.
                    if ( ch =='[') {
                        ch = this.readChar();
                        if ( ch == 'C') {
                            ch = this.readChar();
                            if ( ch == 'D') {
                                ch = this.readChar();
                                if ( ch == 'A') {
                                    ch = this.readChar();
                                    if ( ch == 'T') {
                                        ch = this.readChar();
                                        if ( ch == 'A') {
                                            ch = this.readChar();
                                            if ( ch == '[') {
                                                inCdata = true;
                                                continue;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        this.skipBogusContent();
                    }
                    else if (ch == '-') {
                        ch = this.readChar();
                        if ( ch == '-') {
                            // The comment text, without "<!--" and "-->", is handed over as an
                            // element named "comment".
                            this.document.emitElement("comment", this.readComment());
                        }
                        else {
                            this.skipBogusContent();
                        }
                    }
                    else {
                        this.skipBogusContent();
                    }
                }
                else {
                    if (ch == '/') {
                        this.readChar();
                        endTag = true;
                    }

                    // readName(true) returns null when the character after '<' or "</" cannot
                    // start a name, so "a < b" yields the text "<" followed by " b"; a name ended
                    // by a control character comes back prefixed with '\0'.
                    String element = this.readName( true);

                    if (element == null) {
                        this.document.emitText( "<" + ((endTag ? "/" : "")));
                    } else if ( element.length() == 0 ) {
                        this.skipBogusContent();

                    } else if (endTag == false && this.document.customTags.get( element.toLowerCase()) != null) {  // custom tag found
                        element = element.toLowerCase();
                        this.parseAttributes();
                        if ( "script".equalsIgnoreCase(element)) {  // custom script
                            this.document.emitElement( element, this.readScriptContent( element,
                                    this.document.attributes != null
                                            ? this.document.attributes.toString() : null));
                        } else {
                            this.document.emitElement( element, this.readElementRaw( element,
                                    this.document.attributes != null
                                            ? this.document.attributes.toString() : null)
                            );
                        }
                    }
                    else if ("style".equalsIgnoreCase( element)) {
                        inPendingStyle = (endTag == false);  // only an opening tag is followed by style content
                        element = element.toLowerCase().intern();
                        inStartTag = true;
                        this.document.newElement(element, endTag);
                    }
                    else if ( !endTag && "xmp".equalsIgnoreCase( element) ) {
                        /*
                         * XMP content is emitted as plain text.
                         */
                        element = element.toLowerCase();
                        this.parseAttributes();
                        this.document.newElement( element, false);
                        this.document.flush();
                        String content = this.readElementRaw( element,
                                this.document.attributes != null
                                        ? this.document.attributes.toString() : null
                        );
                        // readElementRaw returns "<xmp...>body</xmp>", and only the part between
                        // the first '>' and the last "</" is emitted. For "<xmp><b>x</b></xmp>"
                        // index1 is 4 and index2 is 13, so "<b>x</b>" reaches the handler as
                        // literal text before the end element.
                        int index1 = content.indexOf( '>');
                        int index2 = content.lastIndexOf( "</");
                        if ( index1 >= 0 && index2 > 0 ) {
                            this.document.emitText( content.substring( index1+1, index2));
                        }
                        this.document.newElement( element, true);
                        this.document.flush();
                    } else if (element.charAt(0) == '\0') {  // will mark bad chars near < as text
                        this.document.emitText( "<" + ((endTag ? "/" : "")) + element.substring( 1));
                    } else {  // element (tag) opens
                        // Tag names are lower-cased and interned. End tags also set inStartTag, so
                        // their '>' and any attributes are consumed by the start-tag branch on the
                        // next pass.
                        element = element.toLowerCase().intern();
                        inStartTag = true;
                        this.document.newElement(element, endTag);
                    }
                }
            } else {
                // readText stops before the next '<' and returns null when it collected nothing,
                // in which case the loop simply peeks again.
                String text = this.readText();
                if ( text == null) {
                    continue;
                }
                if( inCdata && text.indexOf("]]>") >= 0 ) {
                    text = text.replaceAll("\\]\\]\\>", "");
                    inCdata = false;
                }
                if ( textSeen==false && text.trim().length() > 0) {
                    textSeen = true;
                }
                this.document.emitText( text);
            }
        } // while
    }


    /**
     * Copies characters into the result while matching them, lower-cased, against "</element>" one
     * position at a time. A mismatch restarts the match, and the loop ends once every position has
     * matched, so the end tag is part of the result; at end of input whatever was collected is
     * returned.
     */
    private String readRawUntilEndTag(String element) throws IOException {
        byte[] endTag = ("</" + element + ">").getBytes();
        int tagIndex = 0;

        this.buffer.setLength(0);

        while (tagIndex < endTag.length) {
            int ch = this.readChar();

            if (ch < 0) {
                break;
            }

            this.buffer.append((char) ch);

            if (Character.toLowerCase(ch) == endTag[tagIndex]) {
                ++tagIndex;
            } else {
                tagIndex = 0;
            }
        }

        return this.buffer.toString();
    }

    /**
     * Stores name/value pairs on the handler until '>' or '/' (both left unread) or end of input.
     * Names start with an ASCII letter, '_', ':' or a character from U+00C0 up, and are
     * lower-cased; a name not followed by '=' is stored with a null value. Any other character
     * starts a junk token that readUnquotedValue consumes and drops.
     */
    private boolean parseAttributes() throws IOException {
        int ch;

        while( true) {
            ch = this.nextNonWhitespace();

            if (((97 <= ch) && (ch <= 122))
                    || ((65 <= ch) && (ch <= 90)) || (ch == '_') || (ch == ':') || (ch >= 0xc0)) {
                String attribute = this.readName( false).toLowerCase().intern();
                if ( this.nextNonWhitespace() != '=') {
                    this.document.putAttribute( attribute, null);
                }
                else {
                    this.readChar();
                    String value = this.parseAttributeValue();
                    if ( value == null) {
                        this.document.putAttribute( attribute, null);
                    }
                    else {
                        // Values pass through the handler's decodeValue; the last argument is true
                        // only for a type attribute on li or ol.
                        value = this.document.decodeValue( value);

                        boolean fix = false;
                        if ( ("li".equals(document.currentTag) || "ol".equals(document.currentTag)) && "type".equals(attribute) ) {
                            fix = true;
                        }
                        this.document.putAttributeValue(attribute, value, fix);
                    }
                }
                continue;
            }

            if ((ch == '>') || (ch == '/') || (ch < 0)) {
                break;
            }

            if ((ch == DOUBLE_QUOTE) || (ch == SINGLE_QUOTE)) {
                this.readUnquotedValue();
                continue;
            }

            if (ch == '<') {
                // Up to four characters are read ahead after the '<'. Only "<!--" rewinds and ends
                // the list; any other '<' is rewound and starts a dropped token.
                this.markInput(4);
                this.readChar();

                // a comment start ends the attribute list
                if ( this.readChar()=='!' && this.readChar()=='-' && this.readChar() == '-' ) {
                    this.resetInput();
                    return false;
                }

                this.resetInput();
                this.readUnquotedValue();
                continue;
            }

            this.readUnquotedValue();
        }

        // Reaching end of input inside a tag records UNEXPECTED_EOF at the current line, yet the
        // method still returns true.
        if (ch < 0) {
            this.addError("UNEXPECTED_EOF");
        }

        return true;
    }


    /**
     * Called right after '=', skipping whitespace first. A quote selects readQuotedValue, which
     * consumes that quote itself; anything else is read unquoted, where an empty value such as in
     * "a= >" gives null.
     */
    private String parseAttributeValue() throws IOException {
        switch( this.nextNonWhitespace()) {
            case '"':
                return this.readQuotedValue( DOUBLE_QUOTE);
            case '\'':
                return this.readQuotedValue( SINGLE_QUOTE);
            default:
                return this.readUnquotedValue();
        }
    }


    /**
     * Called after "<!--"; collects characters until "-->", which is consumed but not returned.
     * Each '-' looks two characters ahead and rewinds on a mismatch, so "a-b-->" gives "a-b". At
     * end of input the partial text is returned, or null if there was none.
     */
    private String readComment() throws IOException {
        this.buffer.setLength(0);

        while( true) {
            int ch = this.readChar();
            if (ch < 0) {
                if (this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }
            this.markInput(2);
            if ((ch == '-') && (this.readChar() == '-') && (this.readChar() == '>')) {
                break;
            }
            this.resetInput();
            this.buffer.append( (char) ch);
        }

        return this.buffer.toString();
    }

    // Reads an <svg> element up to its matching </svg>, counting nested <svg> tags.
    private String readSvgContent() throws IOException {
        // The caller must already have consumed "<svg", which is written back here. Depth rises on
        // each "<svg" and falls on each "</svg"; the final one is written as "</svg>" before
        // skipBogusContent consumes the rest of that tag up to '>'.
        this.buffer.setLength(0);
        this.buffer.append( "<svg");

        int dive = 1;

        while( true) {
            int ch = this.readChar();

            if (ch < 0) {
                if (this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }

            if ( ch == '<') {
                // Four characters are read ahead and rewound unless they close the outer element,
                // so normally only the '<' is consumed and appended below.
                this.markInput(4);

                int ch1 = this.readChar();
                int ch2 = this.readChar();
                int ch3 = this.readChar();
                int ch4 = this.readChar();

                if ( (ch1=='s' || ch1=='S') && (ch2 == 'v' || ch2 == 'V') && (ch3 == 'g' || ch3 == 'G') ) {
                    dive++;
                } else if ( ch1=='/' && (ch2 == 's' || ch2 == 'S') && (ch3 == 'v' || ch3 == 'V') && (ch4 == 'g' || ch4 == 'G') ) {
                    dive--;
                    if ( dive == 0) {
                        this.buffer.append( "</svg>");
                        break;
                    }
                }

                this.resetInput();
            }
            this.buffer.append( (char) ch);
        }

        this.skipBogusContent();
        return this.buffer.toString();
    }

    /**
     * Rebuilds the start tag from name and attribute string, then copies input up to the end tag
     * of the outer element. The first character read is normally the '>' or "/>" left by
     * parseAttributes: "/>" yields "<el attrs></el>", and for a custom tag flagged empty the first
     * '>' closes the element the same way. After that, nested start tags of the same name raise
     * dive and end tags lower it; at zero "</el>" is written and skipBogusContent consumes the
     * rest of the end tag.
     */
    private String readElementRaw(String element, String attributes) throws IOException {
        CustomTag customTag = this.document.customTags.get(element);
        boolean lastEmptyTag = customTag == null ? false : customTag.isEmptyTag();

        this.buffer.setLength(0);
        this.buffer.append("<").append(element);
        if ( attributes != null && attributes.trim().length() > 0 ) {
            this.buffer.append(" ").append(attributes);
        }

        int dive = 1;
        boolean tagStart = true;

        while( true) {
            int ch = this.readChar();

            if ( ch < 0) {
                if ( this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }
            if ( ch == '/' && tagStart ) {
                this.markInput(1);
                int next = this.readChar();
                this.resetInput();
                if (next == '>') {
                    this.readChar();
                    this.buffer.append("></").append(element).append(">");
                    return this.buffer.toString();
                }
            }

            if ( ch == '>') {
                if( lastEmptyTag) {
                    buffer.append( (char) ch );
                    buffer.append( "</" ).append( element ).append( ">" );
                    return buffer.toString();
                }
                tagStart = false;
            }

            if ( ch == '<') {
                // Name length plus one characters are read ahead and rewound, so only the '<' is
                // consumed; at depth zero it is replaced by the rebuilt end tag. For "div",
                // "<div><div>x</div></div>" raises dive to 2, lowers it to 1 at the first "</div"
                // and returns at the second.
                this.markInput( element.length() + 1 );
                int[] temp = new int[ element.length() + 1 ];

                for ( int i = 0; i <= element.length(); ++i ) {
                    temp[i] = this.readChar();
                }

                this.resetInput();

                if ( temp[0] == '/' ) {
                    for ( int i = 1; i <= element.length(); ++i ) {
                        if ( Character.toLowerCase(temp[i]) != Character.toLowerCase(element.charAt(i - 1)) ) {
                            break;
                        }
                        if ( i == element.length() ) {
                            --dive;
                            if (dive == 0) {
                                this.buffer.append("</").append(element).append(">");
                                this.skipBogusContent();
                                return this.buffer.toString();
                            }
                        }
                    }
                } else {    // a nested opening tag of the same name
                    for ( int i = 0; i < element.length(); ++i ) {
                        if ( Character.toLowerCase(temp[i]) != Character.toLowerCase(element.charAt(i)) ) {
                            break;
                        }
                        if ( i == element.length() - 1 ) {
                            ++dive;
                        }
                    }
                }
            }
            this.buffer.append( (char) ch);
        }
    }


    /**
     * Same framing as readElementRaw, but without nesting: dive is 1 only until the first '>' of
     * the start tag, and the first "</" followed by the element name ends the content, whatever
     * the script text holds.
     */
    private String readScriptContent(String element, String attributes) throws IOException {
        CustomTag customTag = this.document.customTags.get(element);
        boolean lastEmptyTag = customTag == null ? false : customTag.isEmptyTag();

        this.buffer.setLength(0);
        this.buffer.append("<").append(element);
        if ( attributes != null && attributes.trim().length() > 0 ) {
            this.buffer.append(" ").append(attributes);
        }

        int dive = 1;

        while( true) {
            int ch = this.readChar();

            if ( ch < 0) {
                if ( this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }
            else if ( ch == '/' && dive==1) {
                this.markInput(1);
                int next = this.readChar();
                this.resetInput();
                if (next == '>') {
                    this.readChar();
                    this.buffer.append("></").append(element).append(">");
                    return this.buffer.toString();
                }
            }

            if ( ch == '>') {
                if( lastEmptyTag) {
                    buffer.append( (char) ch );
                    buffer.append( "</" ).append( element ).append( ">" );
                    return buffer.toString();
                }
                dive = 0;
            }

            if ( ch == '<') {
                this.markInput( element.length() + 1);
                int[] temp = new int[ element.length() + 1];

                for ( int i = 0; i <= element.length(); ++i ) {
                    temp[i] = this.readChar();
                }

                this.resetInput();

                if ( temp[0] == '/' ) {
                    for( int i = 1; i <= element.length(); ++i) {
                        if ( Character.toLowerCase(temp[i]) != Character.toLowerCase(element.charAt(i-1))) {
                            break;
                        }
                        if ( i == element.length() ) {
                            this.buffer.append( "</").append(element).append(">");
                            this.skipBogusContent();
                            return this.buffer.toString();
                        }
                    }
                } else {
                    for( int i = 0; i < element.length(); ++i) {
                        if ( Character.toLowerCase(temp[i]) != Character.toLowerCase(element.charAt(i))) {
                            break;
                        }
                    }
                }
            }
            this.buffer.append( (char) ch);
        }
    }

    /**
     * Returns the characters before "</style", in any letter case. The '<' of that end tag is
     * consumed and dropped while "/style>" is rewound for parseDocument; at end of input the
     * partial text, or null, is returned.
     */
    private String readStyleContent() throws IOException {
        this.buffer.setLength(0);

        while( true) {
            int ch = this.readChar();
            if (ch < 0) {
                if (this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }
            if (ch == '<') {
                this.markInput(6);

                int ch1 = this.readChar();
                int ch2 = this.readChar();
                int ch3 = this.readChar();
                int ch4 = this.readChar();
                int ch5 = this.readChar();
                int ch6 = this.readChar();

                this.resetInput();

                if ( ch1 == '/' && (ch2 == 's' || ch2 == 'S') && (ch3 == 't' || ch3 == 'T') && (ch4 == 'y' || ch4 == 'Y')
                        && (ch5 == 'l' || ch5 == 'L')
                        && (ch6 == 'e' || ch6 == 'E')) {
                    break;
                }
            }
            this.buffer.append( (char) ch);
        }
        return this.buffer.toString();
    }

    /**
     * Consumes spaces, tabs, CR, LF and form feeds, and returns the next other character without
     * consuming it, or -1 at end of input.
     */
    private int nextNonWhitespace() throws IOException {
        do {
            this.markInput(1);
            int ch = this.readChar();
            if (ch < 0) {
                return ch;
            }
            if ((ch == ' ') || (ch == '\n') || (ch == '\r') || (ch == '\t') || (ch == '\f')) {
                continue;
            }
            this.resetInput();
            return ch;
        } while( true) ;
    }


    /**
     * If the current nested reader is exhausted, readChar switches to the enclosing one and marks
     * it, so the reset still lands before the returned character.
     */
    private int peekChar() throws IOException {
        this.markInput(1);
        int ch = this.readChar();
        this.resetInput();
        return ch;
    }


    // Skips up to the closing '>', honouring quotes and brackets.
    private void skipBogusContent() throws IOException {
        // Quote state covers ', " and a '[' waiting for ']', and a '>' inside it is ignored. A '<'
        // inside quotes opens a nested tag whose '>' is absorbed, and another '<' while one is
        // open rewinds and stops before it. For "OCTYPE x [ <!ENTITY a 'b'> ]>" the inner '>' is
        // absorbed, ']' closes the bracket and the last '>' ends the skip.
        char quote = 0;
        int nestedScripts = 0;

        while( true) {
            this.markInput(1);
            int ch = this.readChar();
            char chc = (char) ch;
            if (ch < 0) {
                break;
            }
            switch( ch) {
                case '\'':
                case '"':
                case ']':
                case '[':
                    if (quote == ch) {
                        quote = 0;
                        nestedScripts = 0;
                        continue;
                    }
                    if ( quote == 0) {
                        quote = (char) ( ch == '[' ? ']' : ch);
                    }
                    continue;

                case '>':
                    if ( nestedScripts > 0) {
                        --nestedScripts;
                        continue;
                    }
                    if (quote == 0) {
                        return;
                    }
                    continue;

                case '<':
                    if ( nestedScripts > 0) {
                        this.resetInput();
                        return;
                    }
                    if ( quote != 0) {
                        ++nestedScripts;
                    }
            }
        }
    }

    /**
     * Called after '&'. Returns the decoded code point, or '&' with the input rewound to just
     * after it when the text is not a known entity, so the rest is read as plain text. Names may
     * hold ASCII letters, '#', '-', '_' and, after the first character, digits, up to
     * CharMapping.maxNameLength characters.
     */
    private int readEntity() throws IOException {
        this.markInput(1);

        int ch = this.readChar();

        // A line break right after '&' leaves a literal '&'.
        if ((ch == '\n') || (ch == '\r')) {
            this.resetInput();
            return '&';
        }

        this.resetInput();
        this.markInput(CharMapping.maxNameLength + 1);
        this.entityBuffer.setLength(0);

        int lenght = 0;

        while( true) {
            if ( lenght > CharMapping.maxNameLength) {
                break;
            }
            ch = this.readChar();

            // With a terminating ';', "#65" is decimal and "#x41" hexadecimal, both giving 65,
            // which is then replaced if CharMapping.entities maps it; a named entity is looked up
            // by its name. A malformed number such as "#xzz" or an unknown name rewinds and yields
            // '&'.
            if ( ch == ';') {
                String entity = this.entityBuffer.toString();
                if ( entity.startsWith( "#" ) ) {
                    try {
                        if ( entity.startsWith("#x" )) {
                            ch = Integer.parseInt(entity.substring(2), 16);
                        } else {
                            ch = Integer.parseInt(entity.substring(1));
                        }
                        Integer mapping = (Integer) CharMapping.entities.get( new Integer(ch) );
                        if ( mapping != null) {
                            ch = mapping.intValue();
                        }

                        return ch;
                    } catch (NumberFormatException nfe) {
                        this.resetInput();
                    }
                    return '&';
                } else {
                    Integer mapping = (Integer) CharMapping.entities.get( entity );
                    if ( mapping == null) {
                        this.resetInput();
                        return '&';
                    }
                    ch = mapping.intValue();
                    return ch;
                }
            }

            if ( ((97 <= ch) && (ch <= 122)) || ((65 <= ch) && (ch <= 90)) || ((lenght > 0) && (48 <= ch) && (ch <= 57)) || (ch=='#') || (ch=='-') || (ch=='_')) {
                this.entityBuffer.append((char) ch);
                lenght++;
                continue;
            }

            // entity without a terminating ';'
            String entity = this.entityBuffer.toString();
            // Without ';' the input is rewound and exactly the name's characters are skipped
            // again, leaving the terminator unread: "&#65 " returns 65 and the space stays in the
            // text.
            if ( entity.startsWith( "#" )) {
                this.resetInput();
                try {
                    if ( entity.startsWith("#x" )) {
                        ch = Integer.parseInt(entity.substring(2), 16);
                        this.skipChars(entity.length());
                    } else {
                        ch = Integer.parseInt(entity.substring(1));
                        this.skipChars(entity.length());
                    }
                    Integer mapping = (Integer) CharMapping.entities.get( new Integer(ch) );
                    if ( mapping != null) {
                        ch = mapping.intValue();
                    }
                    return ch;
                } catch ( NumberFormatException nfe) {
                    return '&';
                }
            }

            Integer mapping = (Integer) CharMapping.entities.get( entity );
            this.resetInput();
            if ( mapping == null) {
                return '&';
            }
            this.skipChars(entity.length());
            return mapping.intValue();
        }

        // A name longer than the limit is not an entity, so the input is rewound and '&' returned.
        this.resetInput();
        return '&';
    }

    /**
     * Collects text up to the next '<', which stays unread, decoding entities and, in variable
     * mode, "$[name]" references. A decoded value of 0, as from "&#0;" when not remapped, is
     * dropped. Returns null when nothing was collected before '<' or end of input.
     */
    private String readText() throws IOException {
        this.buffer.setLength(0);

        while( true) {
            this.markInput( 1);
            int ch = -1;
            try {
                ch = this.peekChar();
            }
            catch( Exception e) {
                // treated as end of input
            }

            if ( ch < 0) {
                if ( this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }

            this.readChar();  // we have peeked char

            if( ch=='&') {
                ch = this.readEntity();
                if (ch == 0) {
                    continue;
                }
                if (ch < 0) {
                    return null;
                }
            } else if (ch=='$' && document.isVariableSyntaxOn() && document.isVariableMode()) {
                // $[name] is replaced by the variable's value
                if ( this.peekChar()=='[') {

                    // A fixed array of 256 code points holds "$[" and the characters after it. A
                    // '&' or '<' is rewound and the collected characters are returned as text; '>'
                    // or whitespace ends the attempt, and the characters including that one are
                    // kept as text.
                    int variable[] = new int[256];
                    variable[0] = '$';
                    ch = this.readChar();
                    variable[1] = ch;   //$[
                    int i = 2;
                    while ( i < variable.length-1 ) {
                        this.markInput( 1);
                        ch = this.readChar();
                        variable[i] = ch;
                        if( ch=='&' || ch=='<') {

                            // emit the collected characters as text
                            for( int j = 0; j < i; j++ ) {
                                this.buffer.append( codePointToString(variable[j]) );
                            }

                            resetInput();
                            return this.buffer.toString();
                        }
                        else if( ch=='>' || Character.isWhitespace(ch)) {
                            break;
                        }
                        else if( ch==']' && i>2 ) {
                            // On ']' the text between "$[" and ']' is the name. A known variable's
                            // value is encoded in the current charset and pushed as input, so the
                            // following reads return its characters before the rest of the
                            // document; an unknown name leaves ']' among the collected characters.
                            String name = new String(variable, 2, i-2);
                            if ( document.hasVariable(name)) {
                                if ( this.pushInput( new ByteArrayInputStream( document.getVariable(name).getBytes( this.getEncoding())), this.getEncoding(), null)) {
                                    // the variable's value is read next as input
                                    return this.buffer.toString();
                                }
                                i = -1;
                            }
                        }

                        i++;
                    }

                    // emit the collected characters as text
                    for( int j=0; j<=i; j++ ) {
                        this.buffer.append( codePointToString(variable[j]) );
                    }
                    continue;
                }
            }
            else if (ch=='<') {
                this.resetInput();
                if (this.buffer.length() == 0) {
                    return null;
                }
                return this.buffer.toString();
            }

            this.buffer.append( codePointToString(ch));
        }
    }


    /**
     * Code points 127 to 159 go through CharMapping.mapControlChar first. Values from U+10000
     * become a surrogate pair: for 0x1F600 the offset 0xF600 gives high 0xD800 + 0x3D = 0xD83D and
     * low 0xDC00 + 0x200 = 0xDE00.
     */
    public static String codePointToString( int codePoint ) {
        // map the control range
        if( codePoint > 126 && codePoint < 160 ) {
            codePoint = CharMapping.mapControlChar( codePoint);
        }

        if( codePoint < 65536 ) {
            return Character.toString((char) codePoint);
        }

        // Decompose codePoint into a Surrogate Pair
        int high = 0xd800 + ((codePoint-0x10000) / 0x400);
        int low  = 0xdc00 + ((codePoint-0x10000) % 0x400);

        char[] surrogates = new char[] { (char) high, (char) low };
        return new String(surrogates);
    }

    /**
     * Reads a tag name (fromSlash true) or attribute name (false). The first character must be an
     * ASCII letter or at least U+00C0, with ':' and '_' also allowed for attribute names. Later
     * characters are taken until one up to U+0020, '>', or for attributes '=', which stays unread;
     * a '/' directly before '>' also ends the name and is left for the self-closing check.
     */
    private String readName( boolean fromSlash) throws IOException {
        this.buffer.setLength(0);
        int ch;

        for( int i = 0; true; i++) {
            this.markInput(1);
            ch = this.readChar();
            if (ch < 0) {
                if (this.buffer.length() > 0) {
                    return this.buffer.toString();
                }
                return null;
            }

            if (((i != 0)
                    || (!((97 <= ch) && (ch <= 122)) && !((65 <= ch) && (ch <= 90))
                    && (fromSlash || ((ch != ':') && (ch != '_'))) && (ch < 0xc0)))
                    && ((i <= 0) || (ch <= 32) || (ch == '>') || (fromSlash == false && ch == '='))) {
                break;
            }

            if ( ch=='/' ) {
                this.resetInput();  // rollback slash
                this.markInput(2);
                this.readChar();
                ch = this.readChar();
                if( ch=='>') {
                    this.resetInput();
                    if (this.buffer.length() == 0) {
                        return null;
                    }
                    return this.buffer.toString();
                }
                this.buffer.append('/');
            }
            this.buffer.append( (char) ch);
        }
        // Results: null when nothing was collected; the name when it ended on ordinary whitespace,
        // '>' or an attribute '='; after a control character, the name with a '\0' prefix for tags
        // and an empty string for attributes.
        this.resetInput();
        if (this.buffer.length() == 0) {
            return null;
        }
        if ((ch == ' ') || (ch == '\n') || (ch == '\r') || (ch == '\t') || (ch == '\f') || (ch == '/') || (ch == '>') || (!fromSlash && (ch == '='))) {
            return this.buffer.toString();
        }
        if ( fromSlash ) {
            return '\0' + this.buffer.toString();  // chars near < will be marked as text
        }
        return "";
    }

    /**
     * Reads until whitespace, '>' or end of input, leaving that character unread. A '/' is kept
     * unless '>' follows it directly, so "foo/bar>" gives "foo/bar" and "foo/>" gives "foo" with
     * "/>" left for the tag end; an empty value is null.
     */
    private String readUnquotedValue() throws IOException {
        this.buffer.setLength(0);

        while( true) {
            this.markInput(2);
            int ch = this.readChar();

            if ((ch < 0) || (ch == ' ') || (ch == '\n') ||
                    (ch == '\r') || (ch == '\t') || (ch == '\f') || (ch == '>')) {
                break;
            }

            if ( ch == '/' ) {
                int next = this.readChar();
                this.resetInput();
                if ( next == '>' ) {
                    if (this.buffer.length() > 0) {
                        return this.buffer.toString();
                    }
                    return null;
                }
                this.readChar();
            }
            this.buffer.append( (char) ch);
        }
        this.resetInput();
        if (this.buffer.length() > 0) {
            return this.buffer.toString();
        }
        return null;
    }


    /**
     * Consumes the opening quote and stops at the next identical character while nestedQuotes is
     * empty, consuming the closing quote too. Entities are decoded, a 0 from readEntity is
     * dropped, and end of input returns what was collected.
     */
    private String readQuotedValue(Character quote) throws IOException {
        int ch = this.readChar();
        this.valueBuffer.setLength(0);

        while( true) {
            this.markInput(1);
            int value = this.readChar();
            if ((value < 0) || ((value == ch) && this.nestedQuotes.isEmpty())) {
                return this.valueBuffer.toString();
            }

            if (value == '&') {
                value = this.readEntity();
                if (value == 0) {
                    continue;
                }
                if (value < 0) {
                    return null;
                }
            }
            this.valueBuffer.append( (char) value);
        }
    }


    /**
     * Returns null rather than an empty iterator when no error has been recorded.
     */
    public Iterator getErrors() {
        if (this.errors == null) {
            return null;
        }
        return this.errors.iterator();
    }


    /**
     * Errors carry the line of the current input at the moment of the call.
     */
    private void addError(String error) {
        this.addErrorAt(this.lineNumber, error);
    }


    private void addErrorAt(int position, String error) {
        if (this.errors == null) {
            this.errors = new Vector();
        }
        this.errors.add(new ParseError(position, error));
    }


    /**
     * array must be at least as long as prefix; pushInput passes a 64-byte buffer, longer than any
     * BOM.
     */
    private boolean startsWithBytes(byte[] array, byte[] prefix) {
        for( int i = 0; i < prefix.length; ++i) {
            if ( prefix[i] != array[i]) {
                return false;
            }
        }
        return true;
    }


    public String getEncoding() {
        return this.encoding;
    }


    /**
     * Makes the stream the current input, suspending the previous reader; with ten readers already
     * suspended it returns false without changing any state. Without a charset name the first
     * bytes decide: a UTF-16 BOM gives "UTF-16", a zero byte followed by a non-zero one big-endian
     * UTF-16, the reverse little-endian, and anything else, a UTF-8 BOM included, the default
     * "UTF8".
     */
    public boolean pushInput( InputStream in, String charsetName, ParserToken token) throws IOException {
        if ( this.readerStack.size() >= 10) {
            return false;
        }

        // Line counting restarts at 1 for the new input.
        this.lineNumber = 1;

        if ( charsetName == null) {
            /*
             * Read byte order mark
             */
            this.encoding = "UTF8";
            // Only a stream with mark support can be rewound after sniffing, so others are wrapped
            // in a BufferedInputStream; the sniffed bytes are then read again by the decoder.
            if ( in.markSupported() == false ) {
                in = new BufferedInputStream(in);
            }
            byte[] buffer = new byte[64];
            in.mark(buffer.length);
            in.read(buffer);
            in.reset();

            if ( this.startsWithBytes( buffer, UTF8_BOM) ) {
                // UTF-8 BOM: the default stays
            }

            else if ( this.startsWithBytes( buffer, UTF16_BE_BOM) ||
                    this.startsWithBytes( buffer, UTF16_LE_BOM)) {
                this.encoding = "UTF-16";
            } else if ((buffer[0] == 0) && (buffer[1] != 0)) {
                this.encoding = "UnicodeBigUnmarked";
            } else if ((buffer[0] != 0) && (buffer[1] == 0)) {
                this.encoding = "UnicodeLittleUnmarked";
            }

        }
        else {
            this.encoding = charsetName;
        }


        if (this.reader != null) {
            this.readerStack.push( this.reader);
        }
        // Only a non-null token is stacked; readChar hands it back to the handler once this input
        // ends.
        if (token != null) {
            this.tokenStack.push( token);
        }

        this.reader = new BufferedReader(new InputStreamReader(in, this.encoding));
        return true;
    }


    /**
     * Marks the reader and saves the line state so resetInput can undo both. The limit is the
     * number of characters the caller will read ahead, and reading more can make the reset fail
     * with an IOException from BufferedReader.
     */
    private void markInput( int readAheadLimit) throws IOException
    {
        this.reader.mark( readAheadLimit);
        this.savedLineNumber = this.lineNumber;
        this.savedLastWasCr = this.lastWasCr;
    }


    /**
     * Consumes through readChar, so line counting and the switch back from nested input work as
     * for any other read.
     */
    private void skipChars( int numberToSkip) throws IOException {
        for( int i = 0; i < numberToSkip; ++i) {
            this.readChar();
        }
    }


    private int readChar() throws IOException
    {
        int ch = this.reader.read();
        if( ch < 0) {
            // continue with the enclosing input, if any
            if ( this.readerStack.isEmpty()) {
                return ch;
            }
            // The finished reader is closed, the newest stacked token goes to the handler, and the
            // enclosing reader is marked before the recursive read, so a caller's following
            // resetInput rewinds to that reader's position.
            this.reader.close();
            if ( this.tokenStack.isEmpty() == false) {
                ParserToken token = this.tokenStack.pop();
                this.document.setCurrentToken( token);
            }
            this.reader = (Reader) this.readerStack.pop();
            markInput(1);
            ch = readChar();  // recursive
        }

        // A CR adds a line and an LF right after it does not, so "\r\n", "\r" and "\n" each count
        // once.
        if (ch == '\r')  {
            ++this.lineNumber;
            this.lastWasCr = true;
        } else {
            if (ch == '\n') {
                if (!this.lastWasCr) {
                    ++this.lineNumber;
                }
            }
            this.lastWasCr = false;
        }
        return ch;
    }


    /**
     * Rewinds to the last markInput and restores the line counter and CR flag saved there.
     */
    private void resetInput() throws IOException {
        this.reader.reset();
        this.lineNumber = this.savedLineNumber;
        this.lastWasCr = this.savedLastWasCr;
    }


}
