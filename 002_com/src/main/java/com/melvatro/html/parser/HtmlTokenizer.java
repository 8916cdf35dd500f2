package com.melvatro.html.parser;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.HtmlDocumentBuilder;
import com.melvatro.html.parser.tokens.TokenHandler;
import com.melvatro.util.Entities;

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

public class HtmlTokenizer {

    public static final String FILE_ENCODING = "file.encoding";
    public static final String ENCODING_CHANGE_MARKER = "ENCODING_CHANGE: ";
    public static final String IN_BODY_STYLE_MARKER = "IN_BODY_STYLE: ";
    public static final String CHARSET_PREFIX = "charset=";

    private static final Character SINGLE_QUOTE = new Character('\'');
    private static final Character DOUBLE_QUOTE = new Character('"');

    private HtmlDocumentBuilder document;
    private boolean xmlMode;

    public boolean hasContent;

    public boolean inCdata;

    String encoding;
    Reader reader;
    Stack<Reader> readerStack = new Stack<Reader>();
    Stack<TokenHandler> handlerStack = new Stack<TokenHandler>();

    private StringBuilder textBuffer = new StringBuilder();
    private StringBuilder attrValueBuffer = new StringBuilder();
    private StringBuilder entityBuffer = new StringBuilder();

    int lineNumber;
    boolean lastCharCR;
    int markedLineNumber;
    boolean savedLastCharCR;
    Vector parseErrors;
    Stack openQuotes = new Stack();
    String currentName;

    Hashtable attributes = new Hashtable();

    private static byte[] UTF8_BOM = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
    private static byte[] UTF16_BE_BOM = { (byte)0xFE, (byte)0xFF };
    private static byte[] UTF16_LE_BOM = { (byte)0xFF, (byte)0xFE };
    private int mode = 0;
    private int flags;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getReaderDepth() {
        return readerStack.size();
    }

    public void parse(HtmlDocumentBuilder document, InputStream reader, String encoding, boolean xmlMode, Properties vars) throws IOException {
        pushInput(reader, encoding, null);

        this.document = document;
        this.document.setTokenizer(this);
        this.document.lenient = xmlMode;
        this.mode = document.mode;
        this.xmlMode = xmlMode;

        parseTokens(document, vars);
    }

    private void parseTokens(HtmlDocumentBuilder document, Map vars) throws IOException {
        // check for BOM marker
        markInput(4);
        int firstChar = 0;
        int[] b = new int[4];
        b[0] = readChar();
        if(b[0] > 0) {
            b[1] = b[0] >> 8;
            b[0] = b[0] & 0xFF;
        }
        if(b[1] > 0) {
            b[2] = readChar();
        }
        if(b[2] > 0) {
            b[3] = b[2] >> 8;
            b[2] = b[2] & 0xFF;
        }
        if((0xFF & b[0]) == 0xFE && (0xFF & b[1]) == 0xFF)
            firstChar = 1;
        if((0xFF & b[0]) == 0xFF && (0xFF & b[1]) == 0xFE)
            firstChar = 1;
        if((0xFF & b[0]) == 0xEF && (0xFF & b[1]) == 0xBB && (0xFF & b[2]) == 0xBF)
            firstChar = 2;
        if ((0xFF & b[0]) == 0 && (0xFF & b[1]) == 0 && (0xFF & b[2]) == 0xFE && (0xFF & b[3]) == 0xFF)
            firstChar = 2;
        if ((0xFF & b[0]) == 0xFF && (0xFF & b[1]) == 0xFE && (0xFF & b[2]) == 0 && (0xFF & b[3]) == 0)
            firstChar = 2;
        if(b[0] >= 0 && b[1] >= 0 && b[2] >= 0 && b[3] >= 0)
            resetInput();

        skipChars(firstChar);

        this.document = document;
        boolean inTag = false;
        boolean inStyle = false;
        boolean inEmbedded = false;

        for (;;) {
            // read next char
            int c = -1;
            try {
                c = readCharNoReset();
            } catch(Exception e) {
                String mes = e.getMessage();
                if(mes != null && mes.startsWith(IN_BODY_STYLE_MARKER))
                    throw e;
            }
            if (c < 0) {
                // is there items in TOC waiting to be flushed ?
                if (document.tocTable != null && document.tocRow != null) {
                    document.setCurrentTag(ElementType.TOC_END.toString(), true);
                    document.processCurrentToken();
                    continue;
                }
                if (document.flushRemaining()) {
                    document.finish();
                    return;
                }
                // flushing may have pushed more input
                c = readCharNoReset();
                if (c < 0) {
                    return;
                }
            }

            if (inTag) {
                markInput(1);
                switch(c) {
                    case '/':
                        readChar();
                        if(readChar() == '>') {
                            String closingTag = document.currentTag;
                            document.processCurrentToken();
                            document.setCurrentTag(closingTag, true);
                            document.processCurrentToken();
                            inTag = false;
                        }
                        break;
                    case '>':
                        readChar();
                    case '<':
                        String tagName = document.currentTag;
                        if (!hasContent && ("melvatro:page.header".equals(tagName) || "melvatro:page.footer".equals(tagName) || "melvatro:page.background".equals(tagName)
                            || "melvatro:watermark".equals(tagName)
                            || "melvatro-page-header".equals(tagName) || "melvatro-page-footer".equals(tagName) || "melvatro-page-background".equals(tagName)
                            || "melvatro-watermark".equals(tagName)))
                        {
                            String text = "<" + tagName + (document.currentAttributes == null ? "" : document.currentAttributes.toString()) + ">"
                                    + readRawUntilEndTag(tagName);
                            document.currentAttributes = null;
                            document.addPendingText(text);
                        }
                        else {
                            document.processCurrentToken();
                            if(document.currentAllowsText()) {
                                document.setCurrentTag(tagName, true);
                                document.processCurrentToken();
                            }
                            if(document.isInOpenToc() && !document.bodyImported) {
                                document.setCurrentTag(ElementType.TOC_ROW.toString(), true);
                                document.processCurrentToken();
                            }
                        }
                        inTag = false;
                        break;
                    default:
                        if(!parseAttributes()) {
                            document.processCurrentToken();
                            inTag = false;
                        }
                        break;
                }
                continue; // process next token
            }

            boolean readNext = true;
            if (inStyle) {
                String css = readScriptContent();
                document.processStyleBlock(css);
                inStyle = false;
                readNext = false;
                c = '<';
            }
            else if(inEmbedded) {
                String cdata = readElementContent(document.currentTag, document.currentAttributes != null ? document.currentAttributes.toString() : null);
                document.handleEmbedded(document.currentTag, cdata);
                inEmbedded = false;
                readNext = false;
                c = '<';
            }

            if (c == '<') {
                if(readNext)
                    readChar();
                int r = -1;
                try {
                    r = readCharNoReset();
                } catch(Exception e){}
                if (r < 0) {
                    if (document.flushRemaining()) {
                        document.finish();
                        return;
                    }
                    r = readCharNoReset();
                    if (r < 0)
                        return;
                }
                if (r == '?' || r == '%') {
                    // processing instruction or script block - skip
                    readChar();
                    skipDeclaration();
                    continue; // process next token
                }
                else {
                    boolean endTag = false;
                    if(r == '!') {
                        // comment maybe?
                        readChar(); // skip
                        markInput(2);
                        int c1 = readChar();
                        if(c1 == '[') {
                            if(readChar() == 'C' && readChar() == 'D' && readChar() == 'A'
                                    && readChar() == 'T' && readChar() == 'A' && readChar() == '[') {
                                inCdata = true;
                                continue;
                            }
                            skipDeclaration();
                        } else {
                            if(c1 == '-' && readChar() == '-') {
                                String text = readComment();
                                document.handleEmbedded("comment", text);
                            } else {
                                skipDeclaration();
                            }
                        }
                        continue; // process next token
                    }
                    else if (r == '/') {
                        endTag = true;
                        readChar(); // skip /
                    }

                    String tagName = readTagName(true);
                    if (tagName == null) {
                        // assume malformed token, just put in out
                        document.appendText("<" + (endTag ? "/" : ""));
                        inTag = false;
                    } else {
                        if (tagName.length() == 0) {
                            // no usable tag name - skip
                            skipDeclaration();
                            inTag = false;
                            continue; // process next token
                        }

                        if (!endTag && document.tagMap.get(tagName.toLowerCase()) != null) {
                            tagName = tagName.toLowerCase();
                            parseAttributes();
                            String content;
                            if("script".equalsIgnoreCase(tagName))
                                content = readRawElement(tagName, document.currentAttributes != null ? document.currentAttributes.toString() : null);
                            else
                                content = readElementContent(tagName, document.currentAttributes != null ? document.currentAttributes.toString() : null);
                            document.handleEmbedded(tagName, content);
                            inTag = false;
                            continue; // process next token
                        }

                        if("style".equalsIgnoreCase(tagName)) {
                            inStyle = !endTag;
                        }
                        else if(!endTag && "xmp".equalsIgnoreCase(tagName)) {
                            tagName = tagName.toLowerCase();
                            parseAttributes();
                            String content;
                            document.setCurrentTag(tagName, false);
                            document.processCurrentToken();
                            content = readElementContent(tagName, document.currentAttributes != null ? document.currentAttributes.toString() : null);
                            int p0 = content.indexOf('>');
                            int p1 = content.lastIndexOf("</");
                            if(p0 >= 0 && p1 > 0)
                                document.appendText(content.substring(p0 + 1, p1));
                            document.setCurrentTag(tagName, true);
                            document.processCurrentToken();
                            inTag = false;
                            continue; // process next token
                        } else {
                            if(tagName.charAt(0) == 0) {
                                document.appendText("<" + (endTag ? "/" : "") + tagName.substring(1));
                                inTag = false;
                                continue; // process next token
                            }
                        }

                        tagName = tagName.toLowerCase().intern();
                        inTag = true;
                        document.setCurrentTag(tagName, endTag);
                    }
                }
            }
            else {
                String text = readText();
                if(inCdata && text.indexOf("]]>") >= 0) {
                    // remove closing ]]> bracket
                    text = text.replaceAll("\\]\\]\\>", "");
                    inCdata = false;
                }
                if(!hasContent && text.trim().length() > 0)
                    hasContent = true;
                document.appendText(text);
            }
        }
    }

    private String readRawUntilEndTag(String tagName) throws IOException {
        byte[] b = ("</" + tagName + ">").getBytes();
        int m = 0;
        textBuffer.setLength(0);
        for(;m<b.length;) {
            int i = readChar();
            if(i < 0)
                break;
            textBuffer.append((char)i);
            if(Character.toLowerCase(i) == b[m]) {
                m++;
            }
            else {
                m = 0;
            }
        }
        return textBuffer.toString();
    }

    private boolean parseAttributes() throws IOException {
        int c;
        while(true) {
            c = peekNonSpace();
            if((('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == '_' || c == ':' || c >= 0xC0)) {
                boolean removePrefix = false;
                String name = readTagName(false).toLowerCase().intern();
                if(peekNonSpace() == '=') {
                    readChar();
                    String val = parseAttributeValue();
                    if(val == null) {
                        document.addAttribute(name, null);
                    } else {
                        String valx = document.substituteVariables(val);
                        removePrefix = "li".equals(document.currentTag) || "ol".equals(document.currentTag);
                        document.addTypedAttribute(name, valx, removePrefix && "type".equals(name));
                    }
                } else {
                    document.addAttribute(name, null);
                }

            }
            else if(c == '>' || c == '/') {
                break;
            }
            else if(c < 0) {
                break;
            }
            else if(c == '\"' || c == '\'') {
                readUnquotedValue(); // this will be a quote
            }
            else if(c == '<') {
                markInput(4);
                readChar(); // skip <
                if(readChar() == '!' && readChar() == '-' && readChar() == '-') {
                    // a comment starts inside the tag
                    resetInput();
                    return false;
                }
                resetInput();
                readUnquotedValue();
            } else {
                readUnquotedValue();
            }
        }
        if(c < 0) {
            addError("UNEXPECTED_EOF");
        }
        return true;
    }

    private String parseAttributeValue() throws IOException {
        int c = peekNonSpace();
        switch (c) {
            case '\"':
                return readQuotedValue(DOUBLE_QUOTE);
            case '\'':
                return readQuotedValue(SINGLE_QUOTE);
            default:
                return readUnquotedValue();
        }
    }

    private String readComment() throws IOException {
        textBuffer.setLength(0);
        for (; ;) {
            int c = readChar();
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }
            markInput(2);
            if(c == '-' && readChar() == '-' && readChar() == '>') {
                return textBuffer.toString();
            }
            resetInput();
            textBuffer.append((char) c);
        }
    }

    private String readSvgBlock() throws IOException {
        textBuffer.setLength(0);
        textBuffer.append("<svg");
        int depth = 1;
        for (;;) {
            int c = readChar();
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }

            if(c == '<') {
                markInput(4);
                int c1 = readChar();
                int c2 = readChar();
                int c3 = readChar();
                int c4 = readChar();
                if((c1 == 's' || c1 == 'S') && (c2 =='v' || c2 == 'V') && (c3 == 'g' || c3 == 'G')) {
                    depth++;
                } else
                if (c1 == '/' && (c2 =='s' || c2 == 'S') && (c3 == 'v' || c3 == 'V') && (c4 == 'g' || c4 == 'G')) {
                    depth--;
                    if(depth == 0) {
                        // "</svg>"
                        textBuffer.append("</svg>");
                        skipDeclaration();
                        return textBuffer.toString();
                    }
                }
                resetInput();
            }
            textBuffer.append((char) c);
        }
    }

    private String readElementContent(String tagName, String attributes) throws IOException {
        CustomTag tag = document.tagMap.get(tagName);
        boolean emptyTag = tag != null && tag.isEmptyTag();

        textBuffer.setLength(0);
        textBuffer.append("<").append(tagName);
        if(attributes != null && attributes.trim().length() > 0)
            textBuffer.append(" ").append(attributes);
        int depth = 1;
        boolean inHead = true;
        for (;;) {
            int c = readChar();
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }

            if(c == '/' && inHead) {
                // for case "<tag/>"
                markInput(1);
                int r = readChar();
                resetInput();
                if(r == '>') {
                    // read past '>'
                    readChar();
                    textBuffer.append("></").append(tagName).append(">");
                    return textBuffer.toString();
                }
            }

            if(c == '>') {
                if(emptyTag) {
                    // for empty tag <tag>, return as <tag></tag>
                    textBuffer.append((char) c);
                    textBuffer.append("</").append(tagName).append(">");
                    return textBuffer.toString();
                }
                inHead = false;
            }

            if(c == '<') {
                markInput(tagName.length() + 1);

                int[] b = new int[tagName.length() + 1];
                int i = 0;
                for(;i<=tagName.length();i++) {
                    b[i] = readChar();
                }
                resetInput();

                if(b[0] == '/') {
                    for(i = 1;i<=tagName.length();i++) {
                        if(Character.toLowerCase(b[i]) == Character.toLowerCase(tagName.charAt(i - 1))) {
                            if(i == tagName.length()) {
                                // "</tagname" matched
                                depth--;
                                if(depth == 0) {
                                    textBuffer.append("</").append(tagName).append(">");
                                    skipDeclaration();
                                    return textBuffer.toString();
                                }
                            }
                        }
                        else {
                            // did not match
                            break;
                        }
                    }
                }
                else {
                    for(i=0;i<tagName.length();i++) {
                        if(Character.toLowerCase(b[i]) == Character.toLowerCase(tagName.charAt(i))) {
                            if(i == tagName.length() - 1) {
                                // "<tagname" matched
                                depth++;
                            }
                        }
                        else
                            break;
                    }
                }
            }

            textBuffer.append((char) c);
        }
    }

    private String readRawElement(String tagName, String attributes) throws IOException {
        CustomTag tag = document.tagMap.get(tagName);
        boolean emptyTag = tag != null && tag.isEmptyTag();

        textBuffer.setLength(0);
        textBuffer.append("<").append(tagName);
        if(attributes != null && attributes.trim().length() > 0)
            textBuffer.append(" ").append(attributes);
        boolean inHead = true;
        for (;;) {
            int c = readChar();
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }

            if(c == '/' && inHead) {
                // for case "<tag/>"
                markInput(1);
                int r = readChar();
                resetInput();
                if(r == '>') {
                    // read past '>'
                    readChar();
                    textBuffer.append("></").append(tagName).append(">");
                    return textBuffer.toString();
                }
            }

            if(c == '>') {
                if(emptyTag) {
                    // for empty tag <tag>, return as <tag></tag>
                    textBuffer.append((char) c);
                    textBuffer.append("</").append(tagName).append(">");
                    return textBuffer.toString();
                }
                inHead = false;
            }

            if(c == '<') {
                markInput(tagName.length() + 1);

                int[] b = new int[tagName.length() + 1];
                int i = 0;
                for(;i<=tagName.length();i++) {
                    b[i] = readChar();
                }
                resetInput();

                if(b[0] == '/') {
                    for(i = 1;i<=tagName.length();i++) {
                        if(Character.toLowerCase(b[i]) == Character.toLowerCase(tagName.charAt(i - 1))) {
                            if(i == tagName.length()) {
                                // "</tagname" matched
                                textBuffer.append("</").append(tagName).append(">");
                                skipDeclaration();
                                return textBuffer.toString();
                            }
                        }
                        else {
                            // did not match
                            break;
                        }
                    }
                }
                else {
                    for(i=0;i<tagName.length();i++) {
                        if(Character.toLowerCase(b[i]) == Character.toLowerCase(tagName.charAt(i)))
                            continue;
                        else
                            break;
                    }
                }
            }

            textBuffer.append((char) c);
        }
    }

    private String readScriptContent() throws IOException {
        textBuffer.setLength(0);
        for (;;) {
            int c = readChar();
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }
            if(c == '<') {
                markInput(6);
                int c1 = readChar();
                int c2 = readChar();
                int c3 = readChar();
                int c4 = readChar();
                int c5 = readChar();
                int c6 = readChar();
                resetInput();
                if(c1 == '/' && (c2 =='s' || c2 == 'S') && (c3 == 't' || c3 == 'T') && (c4 == 'y' || c4 == 'Y')
                        && (c5 == 'l' || c5 == 'L') && (c6 == 'e' || c6 == 'E')) {
                    // </style>
                    return textBuffer.toString();
                }
            }
            textBuffer.append((char) c);
        }
    }

    private int peekNonSpace() throws IOException {
        int c;
        do {
            markInput(1);
            c = readChar();
            if(c < 0)
                return c;
            if(c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == 12) {
                continue;
            } else {
                resetInput();
                return c;
            }
        } while (true);
    }

    private int readCharNoReset() throws IOException {
        markInput(1);
        int r = readChar();
        resetInput();
        return r;
    }

    private void skipDeclaration() throws IOException {
        char specialChar = '\u0000';
        int inNested = 0;
        for (;;) {
            markInput(1);
            int r = readChar();
            char c = (char) r;
            if(r < 0) {
                return;
            }
            switch(r) {
                case '<':
                    if(inNested > 0) {
                        resetInput();
                        return;
                    }
                    if(specialChar != 0)
                        inNested++;
                    break;
                case '\"':
                case '\'':
                case '[':
                case ']':
                    if(specialChar == c) {
                        specialChar = 0;
                        inNested = 0;
                    } else {
                        if(specialChar == 0 && c != ']')
                            specialChar = c == '[' ? ']' : c;
                    }
                    break;
                case '>':
                    if(inNested > 0) {
                        inNested--;
                        break;
                    } else {
                        if(specialChar == 0)
                            return;
                    }
            }
        }
    }

    private int readEntityRef() throws IOException {
        markInput(1);
        int c = readChar();
        if(c == '\n' || c == '\r') {
            // '&' at end of line
            resetInput();
            return '&';
        }

        // entity reference
        resetInput();
        markInput(Entities.MAX_NAME_LENGTH + 1);
        entityBuffer.setLength(0);

        int i = 0;
        for(;i<=Entities.MAX_NAME_LENGTH;i++) {
            int c1 = readChar();
            if (c1 == ';') {
                String s = entityBuffer.toString();
                if(s.startsWith("#")) {
                    // got '&#32;' or '&#x0F;'
                    try {
                        int entValue;
                        if(s.startsWith("#x")) {
                            entValue = Integer.parseInt(s.substring(2), 16);
                        } else {
                            entValue = Integer.parseInt(s.substring(1));
                        }
                        Integer newCode = (Integer)Entities.CODES.get(new Integer(entValue));
                        return newCode != null ? newCode : entValue;
                    } catch (NumberFormatException e) {
                        resetInput();
                        return '&';
                    }
                }
                Integer entValue = (Integer)Entities.CODES.get(s);
                if(entValue == null) {
                    resetInput();
                    return '&';
                }
                return entValue; // found named entity reference
            }

            if (!(('a' <= c1 && c1 <= 'z') || ('A' <= c1 && c1 <= 'Z') || (i > 0 && '0' <= c1 && c1 <= '9') || c1 == '#' || c1 == '-' || c1 == '_')) {
                String s = entityBuffer.toString();
                if(s.startsWith("#")) {
                    // got '&#32' or '&#x0F'
                    resetInput();
                    try {
                        int entValue;
                        if(s.startsWith("#x")) {
                            entValue = Integer.parseInt(s.substring(2), 16);
                            skipChars(s.length());
                        } else {
                            entValue = Integer.parseInt(s.substring(1));
                            skipChars(s.length());
                        }
                        Integer newCode = (Integer)Entities.CODES.get(new Integer(entValue));
                        return newCode != null ? newCode : entValue;
                    } catch (NumberFormatException e) {
                        return '&';
                    }
                } else {
                    Integer entValue = (Integer)Entities.CODES.get(s);
                    resetInput();
                    if(entValue == null)
                        return '&';
                    skipChars(s.length());
                    return entValue; // found named entity reference
                }
            }

            entityBuffer.append((char) c1);
        }

        // something is too long for an entity, assume not one
        resetInput();
        return '&';
    }

    private String readText() throws IOException {
        textBuffer.setLength(0);
        for (;;) {
            markInput(1);
            int c = -1;
            try {
                c = readCharNoReset();
            } catch(Exception e){
                // treat read errors as end of input
            }
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }
            readChar();
            if (c == '&') {
                int d = readEntityRef();
                if(d == 0)
                    continue;
                if(d < 0)
                    return null;
                c = d;
            }
            else if (c == '$' && document.hasVariables() && document.variablesEnabled()) {
                if(readCharNoReset() == '[') { // '$[key]'
                    int[] buf = new int[256];
                    buf[0] = '$';
                    buf[1] = readChar();
                    int k;
                    for(k = 2;k<255;k++) {
                        markInput(1);
                        buf[k] = readChar();
                        if(buf[k] == '&' || buf[k] == '<') {
                            for(int m=0;m<k;m++) {
                                textBuffer.append(codePointToString(buf[m]));
                            }
                            resetInput();
                            return textBuffer.toString();
                        }
                        if(buf[k] == '>' || Character.isWhitespace(buf[k]))
                            break; // unterminated property key
                        if (buf[k] == ']' && k > 2) {
                            // got variable
                            String key = new String(buf, 2, k - 2);
                            if (document.hasVariable(key)) {
                                // continue reading from the variable's value
                                if(pushInput(new ByteArrayInputStream(document.getVariable(key).getBytes(getEncoding())), getEncoding(), null))
                                    return textBuffer.toString();
                                k = -1;
                            }
                        }
                    }
                    for(int m=0;m<=k;m++) {
                        textBuffer.append(codePointToString(buf[m]));
                    }
                    continue;
                }
            }
            else if (c == '<')
            {
                // end of text
                resetInput();
                if (textBuffer.length() == 0) return null;
                return textBuffer.toString();
            }

            textBuffer.append(codePointToString(c));
        }
    }

    public static String codePointToString(int p) {
        if(p > 126 && p < 160)
            p = Entities.remapC1(p);
        if(p < 0x10000)
            // BMP character
            return Character.toString((char)p);
        p -= 0x10000;
        return new String(new char[]{(char)(0xD800 + p / 1024), (char)(0xDC00 + p % 1024)});
    }


    private String readTagName(boolean xmlName) throws IOException {
        textBuffer.setLength(0);
        int c;
        int patt = -1;
        for(;;) {
            patt++;
            markInput(1);
            c = readChar();
            if(c < 0) {
                if(textBuffer.length() > 0)
                    return textBuffer.toString();
                return null;
            }
            if ( // first char must be a letter (or ':' / '_' for attribute names)
                    (patt != 0
                            ||	(!('a' <= c && c <= 'z') && !('A' <= c && c <= 'Z')
                                && (xmlName || (c != ':' && c != '_')) && c < 0xC0)
                    )
                    // name ends at whitespace, '>' or, for attribute names, '='
                    && (patt <= 0
                            || c <= ' ' || c == '>' || (!xmlName && c == '=')
                    )
                )
            {
                break;
            }
            if(c == '/') {
                resetInput();
                markInput(2);
                readChar(); // /
                c = readChar(); // >
                if(c == '>') {
                    // self-closing tag
                    resetInput();
                    if (textBuffer.length() == 0) return null;
                    return textBuffer.toString(); // without '/'
                }
                textBuffer.append('/');
            }
            textBuffer.append((char) c);
        }

        resetInput();

        if (textBuffer.length() == 0) return null;

        if(c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == 12 || c == '/' || c == '>' || (!xmlName && c == '=')) {
            return textBuffer.toString();
        }

        if(xmlName) {
            // marks an invalid tag name; the caller outputs it as text
            return '\u0000' + textBuffer.toString();
        }
        return "";
    }

    private String readUnquotedValue() throws IOException {
        textBuffer.setLength(0);
        for (;;) {
            markInput(2);
            int c = readChar();

            if(c < 0 || c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == 12 || c == '>') {
                break;
            }
            if (c == '/') {
                int n = readChar();
                resetInput();
                if (n == '>') {
                    // end of self-closing tag
                    if (textBuffer.length() > 0) return textBuffer.toString();
                    return null;
                }
                readChar();
            }
            textBuffer.append((char) c);
        }

        resetInput();
        if (textBuffer.length() > 0) return textBuffer.toString();
        return null;
    }

    private String readQuotedValue(Character quote) throws IOException
    {
        int openQuote = readChar();

        attrValueBuffer.setLength(0);
        for (;;) {
            markInput(1);
            int c = readChar();

            if(c < 0)
                break;

            if(c == openQuote && openQuotes.isEmpty())
                break;
            else if (c == '&')
            {
                int d = readEntityRef();
                if(d == 0)
                    continue;
                if(d < 0)
                    return null;
                c = d;
            }
            attrValueBuffer.append((char) c);
        }

        return attrValueBuffer.toString();
    }

    public Iterator getParseErrors() {
        if(parseErrors == null)
            return null;
        return parseErrors.iterator();
    }

    private void addError(String error) {
        addErrorAt(lineNumber, error);
    }

    private void addErrorAt(int lineNumber, String error) {
        if(parseErrors == null) {
            parseErrors = new Vector();
        }
        parseErrors.add(new ParseError(lineNumber, error));
    }

    private boolean matchesPrefix(byte[] b, byte[] prefix) {
        for (int i=0; i<prefix.length; i++) {
            if(prefix[i] != b[i])
                return false;
        }
        return true;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean pushInput(InputStream is, String enc, TokenHandler h) throws IOException {
        if(readerStack.size() >= 10)
            return false;

        lineNumber = 1;

        if (enc == null) {
            encoding = "UTF8";
            if(!is.markSupported()) {
                is = new BufferedInputStream(is);
            }
            byte[] b = new byte[64];
            is.mark(b.length);
            is.read(b);
            is.reset();
            if(matchesPrefix(b, UTF8_BOM)) {
                // stays UTF8
            }
            else if(matchesPrefix(b, UTF16_BE_BOM)) {
                encoding = "UTF-16";
            }
            else if(matchesPrefix(b, UTF16_LE_BOM)) {
                encoding = "UTF-16";
            }
            else if(b[0] == 0 && b[1] != 0) {
                encoding = "UnicodeBigUnmarked";
            }
            else if(b[0] != 0 && b[1] == 0) {
                encoding = "UnicodeLittleUnmarked";
            }
        }
        else
            encoding = enc;

        if(reader != null) {
            readerStack.push(reader);
        }
        if(h != null) {
            handlerStack.push(h);
        }

        reader = new BufferedReader(new InputStreamReader(is, encoding));
        return true;
    }

    private void markInput(int readLimit) throws IOException {
        reader.mark(readLimit);
        markedLineNumber = lineNumber;
        savedLastCharCR = lastCharCR;
    }

    private void skipChars(int count) throws IOException {
        for(int k=0;k<count;k++)
            readChar();
    }

    private int readChar() throws IOException {
        int ch = reader.read();
        if(ch < 0) {
            if(readerStack.isEmpty())
                return ch;
            reader.close();
            if(!handlerStack.isEmpty()) {
                TokenHandler h = handlerStack.pop();
                document.setResourceLoader(h);
            }
            reader = readerStack.pop();
            markInput(1);
            ch = readChar();
        }
        if (ch == '\r'){
            lineNumber++;
            lastCharCR = true;
        } else {
            if (ch == '\n' && !lastCharCR) {
                lineNumber++;
            }
            lastCharCR = false;
        }
        return ch;
    }

    private void resetInput() throws IOException {
        reader.reset();
        lineNumber = markedLineNumber;
        lastCharCR = savedLastCharCR;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
