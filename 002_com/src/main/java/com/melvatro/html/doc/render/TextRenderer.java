/*
 * Measures and splits the text of one document element for line layout, then draws it to a page
 * renderer. computeWordWidths builds a per-word table of widths and start offsets, stores it on
 * the ContentElement and builds it only once. computeWidthWithIndent and getOffsetAt build that
 * table before reading it, but layoutLine only reads it, so layoutLine measures substrings when
 * nothing has filled the table yet. layoutLine cuts the text from a start index into one line
 * piece, a TextBox that records where the following piece begins, and it follows the CSS
 * white-space, word-break and overflow-wrap settings. renderBlock sends link, anchor, colour,
 * font, alignment and text calls to a PageRenderer in a fixed open, draw and close order, and
 * otherwise defers to Box.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.fonts.CachedFont;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RtfDocumentRenderer;
import java.io.IOException;
import java.util.StringTokenizer;

public class TextRenderer extends Box {

    // cached index, -1 while unassigned
    protected int cachedIndex = -1;

    public TextRenderer(Element text, boolean startingNewLine) {
        super(text);
    }

    @Override
    public String toString() {
        return "[" + element.getText() + "]";
    }

    /**
     * Minimum content width of the whole text, taken as the widest piece that cannot be broken; an
     * indent of 0 lets every word count.
     */
    @Override
    public int computeWidth(float maxWidth) throws IOException {
        return computeWidthWithIndent(0, maxWidth);
    }

    /**
     * Blank means nothing is left after String.trim, which strips only chars up to U+0020, so a
     * text of no-break spaces is not blank here although hasVisibleText treats it as invisible.
     */
    public boolean isBlank() {
        return "".equals(element.getText().trim());
    }

    /**
     * Fills the element's charWidths and charOffsets with one entry per word, then a terminator
     * entry of width 0 and offset 0. Each entry holds a word's measured width and the char index
     * where it starts. A word ends at a whitespace char or where ContentElement.canBreakBetween
     * allows a break. The method returns at once when the tables already exist, so they are built
     * once per element and later font or style changes do not rebuild them.
     */
    public void computeWordWidths() throws IOException {
        if (!(element instanceof ContentElement)) {
            return;
        }
        ContentElement el = (ContentElement) element;
        if (el.charWidths != null) { // already computed
            return;
        }
        String text = element.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        CachedFont font = element.getFont();
        if (font == null) {
            return;
        }
        Box parent = getParent();
        // Widths are measured with the parent's block flag; with no parent the text is measured as
        // block level.
        boolean blockLevel = parent == null ? true : parent.isBlock();

        char[] chars = text.toCharArray();
        int length = chars.length;

        // trailing whitespace is trimmed, keeping one whitespace char and one extra position
        while (length > 1 && Character.isWhitespace(chars[length - 1])) {
            length--;
        }
        // After trimming, one whitespace char is put back and, if text remains, one more position.
        // For "ab   " the length drops to 2, then becomes 3 and then 4, while "ab " ends at 3
        // again.
        if (length < chars.length && Character.isWhitespace(chars[length])) {
            length++;
        }
        if (length < chars.length) {
            length++;
        }

        // The count starts at 1, adds one at each char that follows a break and one at the last
        // char. With whitespace as the only break, "ab cd" reaches 2 at 'c' and 3 at 'd', matching
        // the entries for "ab ", "cd" and the terminator.
        int wordCount = 1;
        char ch = chars[0];
        for (int i = 1; i < length; i++) {
            if (Character.isWhitespace(ch) || ContentElement.canBreakBetween(ch, chars[i])) {
                wordCount++;
            }
            if (i == length - 1) {
                wordCount++;
            }
            ch = chars[i];
        }
        // A one-char text never enters the loop, so the count is raised to 2 to leave room for
        // that char's entry and the terminator.
        if (wordCount == 1) // the only word
        {
            wordCount++;
        }

        el.charWidths = new float[wordCount];
        el.charOffsets = new int[wordCount];

        // offs is the start offset of the next entry, j is the start of the pending word in chars,
        // and jj is the next slot to fill.
        int offs = 0;
        int j = 0;
        int jj = 0;
        char prevChar = chars[0];
        for (int i = 1; i < length; i++) {
            if (i < length - 1 && !Character.isWhitespace(prevChar) && !ContentElement.canBreakBetween(prevChar, chars[i])) { // continue with word
                prevChar = chars[i];
                continue;
            }

            // A break before the last position closes the pending word chars[j..i), which keeps
            // the whitespace that ended it. For "ab cd", if canBreakBetween reports no break
            // inside these pairs, this stores the width of "ab " at offset 0 and moves offs and j
            // to 3.
            if (i < length - 1) {
                prevChar = chars[i];
                String word = new String(chars, j, i - j);
                j = i;
                el.charWidths[jj] = font.getStringWidth(word, blockLevel);
                el.charOffsets[jj] = offs;
                offs += word.length();
            } else if (chars[i] == 0xAD) {
                String word = new String(chars, j, i - j);
                el.charWidths[jj] = font.getStringWidth(word, blockLevel);
                el.charOffsets[jj] = offs;
                offs += word.length();
                jj++;
                el.charWidths[jj] = 0;
                el.charOffsets[jj] = offs;
            } else if (!Character.isWhitespace(chars[i]) && !ContentElement.canBreakBetween(prevChar, chars[i])) {
                if (!Character.isWhitespace(chars[i])) {
                    if (prevChar == ' ') { // first after whitespace
                        // The space before the final word becomes its own entry with the font's
                        // space width, and j and offs step past it.
                        el.charWidths[jj] = getSpaceWidth(blockLevel);
                        el.charOffsets[jj] = offs;
                        offs++;
                        j++;
                        jj++;
                    }
                    String suffix = new String(chars, j, i - j + 1);
                    el.charWidths[jj] = font.getStringWidth(suffix, blockLevel);
                    el.charOffsets[jj] = offs;
                }
            } else {
                // A last char that is whitespace or a break point ends the word before it, then
                // gets an entry of its own with the space width.
                String prefix = new String(chars, j, i - j);
                el.charWidths[jj] = font.getStringWidth(prefix, blockLevel);
                el.charOffsets[jj] = offs;
                offs += prefix.length();

                jj++;
                el.charWidths[jj] = getSpaceWidth(blockLevel);
                el.charOffsets[jj] = offs;
            }
            jj++;
        }
        // When no entry was written, as for a one-char text, a plain space gets the space width,
        // another whitespace char leaves the slot to the terminator, and any other char gets its
        // own width.
        if (jj == 0) {
            if (prevChar == ' ') { // first after whitespace
                el.charWidths[jj++] = getSpaceWidth(blockLevel);
            } else if (!Character.isWhitespace(prevChar)) {
                el.charWidths[jj++] = font.getStringWidth("" + chars[0], blockLevel);
            }
        }
        // The terminator closes the table; the loops elsewhere stop before it or rely on its
        // offset being 0.
        el.charWidths[jj] = 0;
        el.charOffsets[jj] = 0;
    }

    @Override
    public int computeWidthWithIndent(int indent, float maxWidth) throws IOException {
        String text = element.getText();

        if (text == null || text.length() == 0) {
            return 0;
        }
        if (indent >= text.length()) {
            return 0;
        }

        CachedFont font = element.getFont();
        if (font == null) {
            return 0;
        }
        Box parent = getParent();
        boolean blockLevel = parent == null ? true : parent.isBlock();
        // Non-content elements are split on whitespace without the word table. A token longer than
        // 10 chars with a '/' after its first char is split on '/', and each piece is measured
        // with the slash, so "path/to/somewhere" counts as the widest of "path/", "to/" and
        // "somewhere/".
        if (!(element instanceof ContentElement)) {
            // split by words and compute the max word width
            float maxWordWidth = 0.0f;
            StringTokenizer st = new StringTokenizer(text);
            while (st.hasMoreTokens()) {
                String word = st.nextToken();
                if (word.length() > 10 && word.indexOf('/') > 0) {
                    // word wrap on '/'
                    StringTokenizer st2 = new StringTokenizer(word, "/");
                    while (st2.hasMoreTokens()) {
                        word = st2.nextToken();
                        float wd = font.getStringWidth(word + "/", blockLevel);
                        maxWordWidth = Math.max(maxWordWidth, wd);
                    }
                } else {
                    float wd = font.getStringWidth(word, blockLevel);
                    maxWordWidth = Math.max(maxWordWidth, wd);
                }
            }
            return Math.round(maxWordWidth);
        }
        final CssStyle.WhiteSpace paint = element.getPaint();
        // These two flags come from the element's document values, while layoutLine reads the
        // element's own getWordWrap and getOverflowWrap; the non-short-circuit | evaluates both
        // lookups.
        final boolean canBreakByWord = "break-word".equals(element.getDocument().getStringOr("overflow-wrap", null)) |
                "break-word".equals(element.getDocument().getStringOr("word-wrap", null));
        final String wordBreak = ((DocElement) element).getWordBreak();
        final boolean canBreakAnything = "break-all".equals(wordBreak);
        final boolean canKeepAll = "keep-all".equals(wordBreak);

        // When the text may wrap and break-word or break-all is set without keep-all, a line can
        // break after any char, so the minimum width is that of a single "w"; the word tables are
        // still built for later use.
        if (paint != CssStyle.WhiteSpace.Pre && paint != CssStyle.WhiteSpace.Nowrap && !canKeepAll && (canBreakByWord || canBreakAnything)) {
            computeWordWidths();
            float maxWordWidth = font.getStringWidth("w", blockLevel);
            return Math.round(maxWordWidth);
        }

        float maxWordWidth = 0.0f;
        ContentElement textElement = (ContentElement) element;

        // In normal wrapping the result is the widest entry starting at or after indent; the
        // terminator has offset 0, so it only counts when indent is 0, and then it adds width 0.
        if (paint != CssStyle.WhiteSpace.Pre && paint != CssStyle.WhiteSpace.Nowrap) {
            computeWordWidths();
            float w;
            for (int i = 0; i < textElement.charOffsets.length; i++) {
                if (textElement.charOffsets[i] >= indent) { // word end
                    w = textElement.charWidths[i];
                } else {
                    continue; // word below indent
                }
                if (w > maxWordWidth) {
                    maxWordWidth = w;
                }
            }
        } else {
            // For pre and nowrap the whole text is one unbreakable piece, stored as a one-entry
            // table with no terminator. Because the table is then non-null, a later
            // computeWordWidths returns early and keeps this single entry.
            if (textElement.charWidths == null) {
                textElement.charWidths = new float[1];
                textElement.charWidths[0] = font.getStringWidth(text, blockLevel);
                textElement.charOffsets = new int[1];
                textElement.charOffsets[0] = 0;
            }
            maxWordWidth = textElement.charWidths[0];
        }

        return Math.round(maxWordWidth);
    }

    /**
     * Returns a rounded width, not an offset: the width from char index xCoord to the end of the
     * word around it. With a table, an index strictly inside a word measures up to the next word
     * start. An index at a word start gives that word's width plus one space, unless it is the
     * terminator. Any other positive index measures from xCoord to the end. For offsets [0, 3, 0]
     * of "ab cd", index 4 reaches the terminator, whose offset 0 is below 4, so the width of "d"
     * is returned.
     */
    public int getOffsetAt(int xCoord, boolean blockLevel) throws IOException {
        if (xCoord < 0) {
            return 0;
        }

        float[] charWidths = null;
        int[] charOffsets = null;

        if (element instanceof ContentElement) {
            ContentElement el = (ContentElement) element;
            computeWordWidths();
            charWidths = el.charWidths;
            charOffsets = el.charOffsets;
        }

        if (charWidths != null && charOffsets != null) {
            for (int i = 0; i < charOffsets.length; i++) {
                if (i < charOffsets.length - 1 && charOffsets[i] < xCoord && charOffsets[i + 1] > xCoord) {
                    String text = element.getText();
                    return Math.round(element.getFont().getStringWidth(text.substring(xCoord, charOffsets[i + 1]), blockLevel));
                }
                if (charOffsets[i] == xCoord) {
                    float spaceW = getSpaceWidth(blockLevel);
                    return Math.round(charWidths[i] + ((i == charWidths.length - 1) ? 0 : spaceW));
                }
                if (i == charOffsets.length - 1 && charOffsets[i] < xCoord) {
                    String text = element.getText();
                    return Math.round(element.getFont().getStringWidth(text.substring(xCoord), blockLevel));
                }
            }
            return 0;
        }

        // Without a table, the result is the width of the next space-delimited word at or after
        // xCoord, skipping leading spaces; an index outside the text gives 0.
        String text = element.getText();
        if (xCoord < 0 || text == null || text.length() == 0 || xCoord >= text.length()) {
            return 0;
        }

        StringBuilder sb = new StringBuilder();
        char ch;
        for (int i = xCoord; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch == ' ') // word end
            {
                if (sb.length() > 0) {
                    break;
                }
            } else {
                sb.append(ch);
            }
        }
        return Math.round(element.getFont().getStringWidth(sb.toString(), blockLevel));
    }

    /**
     * Text needs no work in this phase, so the result is always OK.
     */
    @Override
    public LineBreakResult render(LayoutPhase phase) {
        return LineBreakResult.OK;
    }

    /**
     * Returns 0 when the element or its font is missing, so measuring gives zero width instead of
     * failing.
     */
    private float measureString(String str, boolean blockLevel) throws IOException {
        if (element != null && element.getFont() != null) {
            return element.getFont().getStringWidth(str, blockLevel);
        }
        return 0;
    }

    /**
     * Width of one space in the element's font, or 0 without a font; every layout path uses it as
     * the gap between words.
     */
    private float getSpaceWidth(boolean blockLevel) throws IOException {
        if (element != null && element.getFont() != null) {
            return element.getFont().getSpaceWidth(blockLevel);
        }
        return 0;
    }

    /**
     * Cuts one line piece out of the text from startIndex and returns it as a TextBox. The box
     * holds the start, the end of the piece, the index where the next piece begins, the rounded
     * width, whether the piece is last on the row and whether it ended at a line feed. Cheap paths
     * come first: the whole remainder when the table shows it fits, then a word pass over the
     * table, and otherwise a whole-word fit followed by a char scan.
     */
    public TextBox layoutLine(
            Row targetRow, int startIndex, float lineWidth, boolean justify,
            LayoutState state
    ) throws IOException {
        // Measuring here uses the layout state's flag rather than the parent's block flag used by
        // the width methods.
        final boolean blockLevel = state.isActive();
        final boolean canBreakByWord = "break-word".equals(((DocElement) element).getWordWrap())
                || "break-word".equals(((DocElement) element).getOverflowWrap());
        final String wordBreak = ((DocElement) element).getWordBreak();
        final boolean canBreakAnything = "break-all".equals(wordBreak);
        final boolean canKeepAll = "keep-all".equals(wordBreak);
        boolean preserveLines = false;
        boolean noWrap = false;

        // white-space sets the mode: pre turns off justification and wrapping, nowrap turns off
        // wrapping, and pre-wrap and pre-line turn off justification and keep line breaks, which
        // also rules out the word pass below.
        final CssStyle.WhiteSpace paint = element.getPaint();
        if (paint == CssStyle.WhiteSpace.Pre) {
            justify = false;
            noWrap = true;
        } else if (paint == CssStyle.WhiteSpace.Nowrap) {
            noWrap = true;
        } else if (paint == CssStyle.WhiteSpace.PreWrap || paint == CssStyle.WhiteSpace.PreLine) {
            justify = false;
            preserveLines = true;
        }

        float lineLength = 0;
        int length = 0;
        String fullText = element.getText();
        int textLength = fullText.length();

        final char[] chars = fullText.toCharArray();
        // Justified lines never start with whitespace, so leading whitespace is consumed before
        // any measuring; this may move startIndex to the end.
        if (justify) {
            // skip leading spaces
            for (int i = startIndex; i < chars.length && Character.isWhitespace(chars[i]); i++) {
                startIndex++;
            }
        }

        // With nothing left, an empty box is returned at the text end with width 0, marked last on
        // line.
        if (startIndex >= textLength) { // SKIP this element
            return new TextBox(element, getParent(), targetRow, textLength, textLength, textLength, lineLength, true, false);
        }

        // The tables are only read here, never built; if nothing has filled them they stay null
        // and the measuring paths are used.
        float[] charWidths = null;
        int[] charOffsets = null;

        if (element instanceof ContentElement) {
            ContentElement el = (ContentElement) element;
            charWidths = el.charWidths;
            charOffsets = el.charOffsets;
        }

        boolean stringTooLong = false;
        boolean hasLineFeed = false;

        // stringTooLong marks a remainder that cannot be taken in one go. A two-entry table read
        // from index 0 holds a single word, which is too long once its width reaches lineWidth.
        if (charWidths != null && charWidths.length == 2 && startIndex == 0) {
            stringTooLong = charWidths[0] >= lineWidth;
        } else if (charWidths != null && charOffsets != null) {
            // Otherwise the widths of entries from startIndex on are summed. Any of these marks
            // the string as too long: resuming inside a word, passing lineWidth at a non-space
            // entry, or a last word that began before startIndex. A line feed at an entry start is
            // noted for the next step.
            float w = 0;
            for (int i = 0; i < charWidths.length - 1; i++) {
                if (i < charWidths.length - 2 && charOffsets[i] < startIndex && startIndex < charOffsets[i + 1]) {
                    // jump inside the word
                    stringTooLong = true;
                    break;
                }
                if (charOffsets[i] >= startIndex) {
                    w += charWidths[i];
                    if (chars[charOffsets[i]] == '\n') {
                        hasLineFeed = true;
                    }
                    if (Math.round(w) > lineWidth && chars[charOffsets[i]] != ' ') {
                        stringTooLong = true;
                        break;
                    }
                } else if (i == charWidths.length - 2 && charOffsets[i] < startIndex) { // the last word on line is not yet finished
                    stringTooLong = true;
                    break;
                }
            }
        }

        // Kerning, or forced breaking (break-word or break-all with wrapping allowed and no
        // keep-all), keeps layout off the table sums below and on direct measuring.
        final boolean shouldApplyKerning = element.getRenderContext().getSettings().isApplyKerning();
        final boolean mustBreak = paint != CssStyle.WhiteSpace.Pre && paint != CssStyle.WhiteSpace.Nowrap && !canKeepAll
                && (canBreakByWord || canBreakAnything);

        // check if we must lay the whole string
        String substring = null;
        if (!stringTooLong) {
            // When the remainder fits and has no line feed, the widths of all entries from
            // startIndex on are summed, and the whole rest is returned as the last piece on the
            // row without measuring any string.
            if (!hasLineFeed && !shouldApplyKerning && !mustBreak && charWidths != null && charWidths.length > 1 && charOffsets != null
                    && chars.length - startIndex > 0) { // already scanned word-by-word
                boolean hasSpaces = false;
                float w = 0.0f;
                for (int i = 0; i < charWidths.length - 1; i++) {
                    if (charOffsets[i] < chars.length && charOffsets[i] >= startIndex) {
                        if (i < charWidths.length - 1 || chars[charOffsets[i]] != ' ') {
                            w += charWidths[i];
                        }
                    }
                }
                if (!hasSpaces) {
                    return new TextBox(element, getParent(), targetRow, startIndex, chars.length, chars.length,
                            Math.round(w), true, false);
                }
            }
            substring = fullText.substring(startIndex);
            if (substring == null) {
                substring = fullText.substring(startIndex);
            }
            // Without that shortcut the remainder is measured as one string; a two-entry table is
            // read at startIndex instead.
            float width = charWidths != null && charWidths.length == 2 ? charWidths[startIndex] : Math.round(measureString(substring, blockLevel));
            // A fitting remainder without a soft hyphen is taken whole. If it holds a line feed,
            // the piece stops at the line feed, the next piece starts just after it, and eol is
            // set. Soft hyphens send the text to the later paths, which treat them as break
            // points.
            if (width <= lineWidth && substring.indexOf((char) 0xAD) < 0) {
                int eolIndex = substring.indexOf('\n');
                int pos;
                if (eolIndex >= 0) {
                    pos = startIndex + eolIndex;
                    return new TextBox(element, getParent(), targetRow, startIndex, pos, pos + 1,
                            Math.round(measureString(substring.substring(0, eolIndex), blockLevel)), /*lastOnLine*/ false, /*eol*/ true);
                } else {
                    return new TextBox(element, getParent(), targetRow, startIndex, chars.length, chars.length
                            , Math.round(width),/*lastOnLine*/ true, /*eol*/ false);
                }
            }
        }

        boolean lastOnLine = false;
        boolean eol = false;
        boolean wordsLaidOut = false;
        // The word pass walks the table from startIndex. It adds entry widths into lineW, plus a
        // space after each word that more words follow, until an entry would overflow lineWidth.
        // It runs only for plain wrapping without kerning or forced breaks.
        if (!noWrap && !preserveLines && !canBreakByWord && !shouldApplyKerning && !mustBreak
                && charWidths != null && charOffsets != null) {
            // discover line by word / space, assuming spaces wide enough to fit text
            final float spaceW = getSpaceWidth(blockLevel);
            lastOnLine = true;
            float lineW = 0.0f;

            for (int i = 0; i < charOffsets.length - 1 && charOffsets[i] < chars.length; i++) {
                if (charOffsets[i] < startIndex) {
                    continue;
                }
                char ch = chars[charOffsets[i]];

                // Space entries add nothing, except that a space at the very first entry sets one
                // space width when not justifying.
                if (ch == ' ' && !preserveLines) {
                    if (i == 0 && !justify) {
                        lineW = spaceW;
                    }
                } else if (ch != 0xAD || preserveLines) {
                    if (ch == '\n') {
                        length = charOffsets[i] - startIndex;
                        eol = true;
                        lineLength = 0;
                        lastOnLine = false;
                        break;
                    }
                    // must be sure this is the last word
                    for (int j = i + 1; j < charOffsets.length - 1; j++) {
                        if (charOffsets[j] >= chars.length || chars[charOffsets[j]] != ' ') {
                            lastOnLine = false;
                            break;
                        }
                    }

                    // An entry that would push the rounded width past lineWidth ends the line. If
                    // something is already on it, the line breaks before this entry, dropping one
                    // space width when the previous entry begins with a space. When nothing is on
                    // the line yet, the over-wide word is taken whole, up to the next entry start
                    // or the text end, with its full width.
                    if (Math.round(lineW + charWidths[i]) > lineWidth) { // next word goes below
                        while (justify && i < charOffsets.length && chars[charOffsets[i]] == ' ') {
                            i++; // skip leading spaces
                        }
                        if (lineW > 0 && i < charOffsets.length - 1) {
                            if (chars[charOffsets[i - 1]] == ' ') { // strip trailing space
                                lineW -= spaceW;
                            }
                            lineLength = lineW;
                            length = Math.max(-1, charOffsets[i] - startIndex);
                            lastOnLine = false;
                            break;
                        }
                        if (i == charOffsets.length - 1) { // no words left
                            lastOnLine = true;
                            length = chars.length - startIndex;
                        } else if (charOffsets[i + 1] == 0) {
                            length = chars.length - startIndex;
                        } else { // use the rest of THIS word
                            length = charOffsets[i + 1] - startIndex;
                        }
                        lineLength = lineW + charWidths[i];
                        break;
                    }
                    // A fitting entry just before the terminator is the last word, so the rest of
                    // the text is taken; otherwise length marks this word's start, and later
                    // entries move it on.
                    if (i == charOffsets.length - 2) { // last word ends
                        lastOnLine = true;
                        length = chars.length - startIndex;
                    } else {
                        length = charOffsets[i] - startIndex;
                    }
                    lineW += charWidths[i];

                    // A gap follows the word only when more words follow, the next one is not a
                    // line feed and the space still fits. With lineWidth 30, words 10 wide and
                    // spaces 2 wide, lineW goes 10, 12, 22, 24, and the third word fails the test
                    // 24 + 10 > 30.
                    if (!lastOnLine && !preserveLines && i < charWidths.length - 2 && chars[charOffsets[i + 1]] != '\n' && lineW + spaceW <= lineWidth) {
                        lineW += spaceW;
                    }
                    lineLength = lineW;
                }
            }

            lineLength = Math.round(lineLength);
            wordsLaidOut = true;
        }

        // The next line feed bounds the fallback; when one is present the whole-word fit is
        // skipped and the char scan handles it.
        int crs = -1;
        if (!wordsLaidOut) {
            crs = fullText.indexOf('\n', startIndex);
        }

        int fitLength = 0;
        StringBuilder sb;
        // take as many whole words as fit the line
        if (!wordsLaidOut && !noWrap && crs < 0) {
            float spaceW = getSpaceWidth(blockLevel);
            if (charWidths != null && charOffsets != null) {
                int prevFit = 0;
                int usedWidth = 0;
                lineLength = 0;
                for (int i = 0; i < charWidths.length - 1; i++) { // w/o the last empty index
                    // Only entries starting with a non-whitespace char count. The width is the
                    // part after startIndex when startIndex falls inside the word, the whole entry
                    // when it starts later, or the measured remainder for a last word that began
                    // earlier; otherwise lineLength keeps its previous value.
                    if (!Character.isWhitespace(chars[charOffsets[i]])) {
                        if (i < charWidths.length - 2 && charOffsets[i] < startIndex && startIndex < charOffsets[i + 1]) { // jump inside the word
                            lineLength = Math.round(measureString(fullText.substring(startIndex, charOffsets[i + 1]), blockLevel));
                        } else if (charOffsets[i] >= startIndex) {
                            lineLength = Math.round(charWidths[i]);
                        } else if (i == charOffsets.length - 2 && charOffsets[i] < startIndex) { // last word
                            substring = substring == null ? fullText.substring(startIndex) : substring;
                            lineLength = Math.round(measureString(substring, blockLevel));
                        }
                        if (lineLength > 0) {
                            if (usedWidth + lineLength + spaceW >= lineWidth) {
                                break;
                            }
                            prevFit = fitLength;
                            // fitLength moves to the next entry start, or to the text end for the
                            // last word, which adds nothing to usedWidth.
                            if (i < charOffsets.length - 2) {
                                fitLength = charOffsets[i + 1] - startIndex;
                                usedWidth = (int) (usedWidth + (lineLength + spaceW));
                            } else {
                                fitLength = textLength - startIndex;
                            }
                        }
                    }
                }
                fitLength = prevFit;
                String endingString = fullText.substring(startIndex, startIndex + fitLength);
                sb = new StringBuilder(endingString);
            } else {
                // Without tables the remainder is split on single spaces, each word counting its
                // length plus one separator. With "aa", "bb" and "cc" 10 wide, a space 2 wide and
                // lineWidth 30, usedWidth becomes 12 and 24, and "cc" stops at 36. fitLength 6
                // falls back to 3, and dropping the separator leaves 2, so sb starts as "aa" and
                // the scan resumes at the space.
                String str = substring == null ? fullText.substring(startIndex) : substring;
                String[] words = str.split(" ");
                int prevFit = 0;
                int usedWidth = 0;
                for (String word : words) {
                    lineLength = Math.round(measureString(word, blockLevel));
                    if (usedWidth + lineLength + spaceW >= lineWidth) {
                        break;
                    }
                    prevFit = fitLength;
                    fitLength += word.length() + 1;
                    usedWidth = (int) (usedWidth + (lineLength + spaceW));
                }
                fitLength = prevFit;
                if (fitLength > 0) {
                    fitLength--;
                }
                String endingString = fullText.substring(startIndex, startIndex + fitLength);
                sb = new StringBuilder(endingString);
            }
        } else {
            sb = new StringBuilder();
        }

        // The char scan grows sb from the end of the fitted words and records the latest
        // acceptable break in length and lineLength. A break point is a space after fitted or
        // plain chars, a line feed, a soft hyphen, or a pair allowed by
        // ContentElement.canBreakBetween. wrapped is set once a break fits; after that, an
        // overflow stops the scan at that earlier break.
        if (!wordsLaidOut) { // continue char by char
            boolean breakAtSpace = fitLength > 0;
            boolean wrapped = false;
            // ch0 is the char before the scan start, or NUL when nothing was fitted, and feeds the
            // canBreakBetween test.
            char ch0 = fitLength == 0 ? '\0' : chars[startIndex + fitLength - 1];
            for (int i = startIndex + fitLength; i < chars.length; i++) {
                char ch = chars[i];
                if (ch == ' ' && breakAtSpace || ch == '\n' || ch == 0xAD) {
                    float w = Math.round(measureString(sb.toString(), blockLevel));
                    // Overflow before any accepted break still takes the text through this break
                    // char, plus following spaces when justifying, so the piece is not empty.
                    // After an accepted break, the scan stops and the recorded break stands.
                    if (w > lineWidth && !noWrap) { // crossing the border
                        if (!wrapped) {
                            i++;
                            while (justify && i < chars.length && chars[i] == ' ') {
                                i++;
                            }
                            lineLength = Math.round(w);
                            length = i - startIndex;
                            break;
                        }
                        while (startIndex + length < chars.length && i < chars.length && chars[i] == ' ') {
                            i++;
                        }
                        break;
                    }
                    // A fitting line feed ends the piece after itself, and after any following
                    // spaces when justifying, with eol set.
                    if (ch == '\n') {
                        i++;
                        while (!noWrap && justify && i < chars.length && chars[i] == ' ') {
                            i++;
                        }
                        lineLength = Math.round(w);
                        length = i - startIndex;
                        eol = true;
                        break;
                    }
                    // A fitting space or soft hyphen becomes the new break. The soft hyphen is not
                    // added to sb, and neither is a space in the last position, so neither counts
                    // in the width.
                    wrapped = true;
                    if (i == chars.length - 1) {
                        lastOnLine = true;
                    }
                    if (ch != 0xAD && (ch != ' ' || !lastOnLine)) {
                        sb.append(ch);
                    }
                    lineLength = Math.round(measureString(sb.toString(), blockLevel));
                    length = i - startIndex + 1;
                } else if (i == chars.length - 1) { // last char on line, must break "super-long" words
                    sb.append(ch);
                    String str = sb.toString();
                    float w = Math.round(measureString(str, blockLevel));
                    if (w <= lineWidth || !wrapped || noWrap) {
                        wrapped = true;
                        lineLength = Math.round(w);
                        length = i - startIndex + 1;
                        lastOnLine = true;
                    }
                    if (i > startIndex && (canBreakAnything || canBreakByWord && !wrapped) && w > lineWidth && !noWrap) {
                        lineLength = Math.round(measureString(str.substring(0, str.length() - 1), blockLevel));
                        length = i - startIndex;
                        break;
                    }
                } else if (ContentElement.canBreakBetween(ch0, ch)) { // break before
                    float w = Math.round(measureString(sb.toString(), blockLevel));
                    if (w > lineWidth && !noWrap) {
                        if (!wrapped) {
                            i++;
                            while (justify && i < chars.length && chars[i] == ' ') {
                                i++;
                            }
                            lineLength = Math.round(w);
                            length = i - startIndex;
                        }
                        break;
                    }
                    wrapped = true;
                    sb.append(ch);
                    lineLength = Math.round(measureString(sb.toString(), blockLevel));
                    length = i - startIndex;
                    if (lineLength > (int) lineWidth && !noWrap) {
                        lineLength = w;
                        sb.setLength(sb.length() - 1);
                        break;
                    }
                } else {
                    // Plain chars extend the current word. Under break-all, or break-word while no
                    // break was found, the line is cut before the first char that makes sb wider
                    // than lineWidth; with three chars 12 wide and lineWidth 30, the piece is the
                    // first two chars, 24 wide.
                    sb.append(ch);
                    breakAtSpace = true;
                    if (i > startIndex && (canBreakAnything || canBreakByWord && !wrapped)) {
                        String str = sb.toString();
                        if (Math.round(measureString(str, blockLevel)) > lineWidth && !noWrap) {
                            lineLength = Math.round(measureString(str.substring(0, str.length() - 1), blockLevel));
                            length = i - startIndex;
                            break;
                        }
                    }
                }
                ch0 = ch;
            }
        }
        // The scans can step past the end, so length is clamped to the remaining text.
        if (startIndex + length > chars.length) {
            length = chars.length - startIndex;
        }

        // A zero length is never returned; the whole remainder is taken instead.
        if (length == 0) {
            length = chars.length - startIndex;
        }

        int endIndex = startIndex + length;
        // Unless the piece is last on the row, a trailing whitespace char is cut off and the width
        // re-measured, while endIndex keeps it so the next piece starts after it: a piece "ab "
        // from index 0 ends at 2 with next index 3.
        if (!lastOnLine && length - 1 >= 0 && startIndex + length - 1 < fullText.length() && Character.isWhitespace(chars[startIndex + length - 1])) { // strip last space
            lineLength = Math.round(measureString(fullText.substring(startIndex, startIndex + length - 1), blockLevel));
            length--;
        }

        lineLength = Math.round(lineLength);
        return new TextBox(element, getParent(), targetRow, startIndex, startIndex + length, endIndex, lineLength, lastOnLine, eol);
    }

    @Override
    public StringBuilder describe(int maxDepth, int depth) {
        if (maxDepth < 5) {
            return new StringBuilder();
        }

        StringBuilder sb = indent(depth);
        sb = new StringBuilder(sb).append("\"").append(element.getText()).append("\"\n");

        return sb;
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer renderer = (PageRenderer) getCanvas();
        if (renderer.isStateNine()) {
            String text = element.getText();
            // The white-space mode comes from the parent element, not from this text element.
            final CssStyle.WhiteSpace paint = getParent().element.getPaint();
            // In preformatted text, each bracket of the pairs [], () and {} is swapped for its
            // counterpart before drawing, so "(a)" is drawn as ")a(".
            if (element.isPreformatted()) {
                char[] chars = text.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '[':
                            chars[i] = ']';
                            break;
                        case ']':
                            chars[i] = '[';
                            break;
                        case '(':
                            chars[i] = ')';
                            break;
                        case ')':
                            chars[i] = '(';
                            break;
                        case '{':
                            chars[i] = '}';
                            break;
                        case '}':
                            chars[i] = '{';
                            break;
                        default:
                            break;
                    }
                }
                text = new String(chars);
            }

            String url = null;
            // href and id are read from the element's document values; an id the renderer already
            // knows sets both title and language to that id.
            AttributeValue href = element.getDocument().getCssValue("href");
            if (href != null) {
                url = href.toString();
            }
            AttributeValue name = element.getDocument().getCssValue("id");
            if (name != null && renderer.hasId(name.toString())) {
                renderer.setTitle(name.toString());
                renderer.setLang(name.toString());
            }

            //render name attribute
            AttributeValue title = element.getDocument().getCssValue("melvatro-destination-name");
            // A destination name takes precedence over an anchor name. An anchor name on empty
            // text only sets title and language, then returns before any drawing.
            if (title != null) {
                renderer.setTitle(title.toString());
            } else {
                title = element.getDocument().getCssValue("melvatro-anchor-name");
                if (title != null) {
                    renderer.setTitle(title.toString());
                    if (text.length() == 0) {
                        renderer.setLang(title.toString());
                        return LineBreakResult.OK;
                    }
                }
            }

            // The current node is saved so the block path can reopen it at the end.
            Color2 cn = renderer.getCurrentNode();
            boolean drawLink = false;
            // For non-inline output with visible text, the link marker is drawn before the colour
            // is set; inline output does both after the font size, further down.
            if (!renderer.isInline() && hasVisibleText(text)) {
                if (url != null) {
                    // draw link ref
                    renderer.drawMarked(url, true, "", 0, 0, drawDepth(renderer), getLang(), null);
                    drawLink = true;
                }
                Color2 color2 = element.getDocument().getColor2("color", null);
                renderer.renderElement(color2);
            }

            // When a link marker was drawn, the size value is masked with 14. The size is sent
            // only when positive, and the same test later sets the line height.
            int px = getIntAttr();
            if (drawLink) {
                px = px & 14;
            }
            if (px > 0) {
                renderer.setFontSize(px);
            }
            if (renderer.isInline() && hasVisibleText(text)) {
                Color2 color2 = element.getDocument().getColor2("color", null);
                renderer.renderElement(color2);
            }
            // The background colour node is opened even when the colour is null.
            Color2 color = element.getDocument().getColor("background-color", null, true);
            renderer.openNode(color);

            // When the preformatted flag differs from the root's right-to-left flag, breaks are
            // cleared before drawing and links after it.
            boolean mustSkip = getElement().isPreformatted() != element.getRoot().isRtl();

            if (mustSkip) {
                renderer.clearBreaks();
            }
            renderer.setTextFlags(getElement().isPreformatted(), false);
            renderer.setFont(element.getFont());
            // Superscript or subscript is set only around the text and reset to "nosupsub" after
            // it.
            CssDisplay vAlignMode = element.getDocument().getCssName("vertical-align");
            if (vAlignMode == CssDisplay.SUPER || vAlignMode == CssDisplay.SUB) {
                renderer.setVerticalAlign(vAlignMode.toString());
            }

            if (hasVisibleText(text) && renderer.isInline()) {
                if (url != null) {
                    // draw link ref
                    renderer.drawMarked(url, true, "", 0, 0, drawDepth(renderer), getLang(), null);
                    drawLink = true;
                }
            }
            // Pre and pre-wrap text with line feeds is drawn line by line. Each non-empty line
            // that ends at a line feed gets a trailing space, and inline output calls endDocument
            // after each such line. Empty lines produce no call, and a block RtfDocumentRenderer
            // gets the text in one call.
            if ((paint == CssStyle.WhiteSpace.Pre || paint == CssStyle.WhiteSpace.PreWrap) && text.indexOf('\n') >= 0) {
                // parse by LF and draw each line
                if (renderer.isInline()) {
                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < text.length(); i++) {
                        char ch = text.charAt(i);
                        if (ch == '\n') {
                            if (sb.length() > 0) {
                                sb.append(" ");
                                renderer.drawText(sb.toString(), 0, 0);
                                renderer.endDocument();
                            }
                            sb.setLength(0);
                        } else {
                            sb.append(ch);
                        }
                    }
                    if (sb.length() > 0) {
                        renderer.drawText(sb.toString(), 0, 0);
                    }
                } else if (!(renderer instanceof RtfDocumentRenderer)) {
                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < text.length(); i++) {
                        char ch = text.charAt(i);
                        if (ch == '\n') {
                            if (sb.length() > 0) {
                                sb.append(" ");
                                renderer.drawText(sb.toString(), 0, 0);
                            }
                            sb = new StringBuilder();
                        } else {
                            sb.append(ch);
                        }
                    }
                    if (sb.length() > 0) {
                        renderer.drawText(sb.toString(), 0, 0);
                    }
                } else {
                    renderer.drawText(text, 0, 0);
                }
            } else {
                renderer.drawText(text, 0, 0);
            }
            if (getElement().isPreformatted() != element.getRoot().isRtl()) {
                renderer.clearLinks();
            }
            // A link marker drawn earlier is closed after the text.
            if (drawLink) {
                renderer.drawIndexed(true, drawDepth(renderer));
            }
            if (vAlignMode == CssDisplay.SUPER || vAlignMode == CssDisplay.SUB) {
                renderer.setVerticalAlign("nosupsub");
            }

            if (px > 0) {
                renderer.setLineHeight(px);
            }

            // title holds the destination or anchor name found above, if any.
            if (title != null) {
                renderer.setLang(title.toString());
            }
            // Block output resets a non-default background to Color2(0) and, when a background
            // colour was opened, reopens the saved node.
            if (!renderer.isInline() && renderer.getBackgroundColor() != null && !renderer.getBackgroundColor().equals(new Color2(0))) {
                renderer.renderElement(new Color2(0));
            }

            if (!renderer.isInline() && color != null) {
                renderer.openNode(cn);
            }
        } else {
            return super.renderBlock();
        }
        return LineBreakResult.OK;
    }

    /**
     * True when the text has a char that is neither whitespace nor a no-break space; String.trim
     * alone would keep a text made only of no-break spaces.
     */
    private boolean hasVisibleText(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if (ch != '\u00A0' && !Character.isWhitespace(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 on overflow. Otherwise the first call takes an index from the state and keeps it
     * in cachedIndex, and a new one is taken only when the state reports the index stale.
     */
    public int resolveIndex(LayoutState state) {
        if (state.hasOverflow()) {
            return -1;
        }
        if (cachedIndex < 0 || state.isIndexStale()) {
            cachedIndex = state.nextIndex();
        }
        return cachedIndex;
    }
}
