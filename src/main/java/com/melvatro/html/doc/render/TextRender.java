/*
 * Measures, line-breaks and paints one run of text taken from the wrapped element, using the
 * element's font for every width. computeWordOffsets caches per-word widths and start offsets in
 * the parallel ContentElement arrays widths and offsets, computing them at most once per element.
 * calculateWidthAt and widthBefore read that cache and fill it first if needed. breakLine only
 * reads it, so its word-based shortcuts apply only after one of those has run. breakLine cuts the
 * text into TextRenderBox line pieces, and paint sends the text with its link, color, font and
 * direction state to a PageRenderer, restoring part of that state afterwards.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import java.io.IOException;
import java.util.StringTokenizer;

public class TextRender extends RenderBox {

    /**
     * Line index handed out by getLineIndex. It starts at -1, meaning none has been assigned yet,
     * and is kept across calls until the layout state reports it is complete.
     */
    protected int lineIndex = -1;

    public TextRender(DocElement element, boolean isBlock) {
        super(element);
    }

    @Override
    public String toString() {
        return "[" + element.getText() + "]";
    }

    @Override
    public int calculateWidth(float chosenWidth) {
        // Offset 0 makes this the minimum width of the whole text, that is, the widest piece that
        // cannot be broken.
        return calculateWidthAt(0, chosenWidth);
    }

    public boolean isBlank() {
        // trim only strips characters up to U+0020, so a run made only of no-break spaces is not
        // blank here.
        return "".equals(element.getText().trim());
    }

    /**
     * Fills el.widths[i] with the measured width of word i and el.offsets[i] with that word's
     * start index in the text. It returns at once if the arrays already exist, so words are
     * measured once per element. For pre, nowrap, or break-word/break-all without keep-all it
     * leaves the arrays null, and readers then fall back to their own measuring.
     */
    public void computeWordOffsets() {
        if (!(element instanceof ContentElement))
            return;
        ContentElement el = (ContentElement) element;
        if (el.widths != null)
            return;
        String text = element.getText();
        if (text == null || text.length() == 0)
            return;
        FontCacheEntry fe = element.getFont();
        if (fe == null)
            return;
        // The scaling flag is true when there is no parent or the parent is replaced, and is
        // passed to every getStringWidth call below.
        boolean scaleFont = getParent() == null ? true : getParent().isReplaced();
        CssStyle.WhiteSpace whiteSpaceMode = element.getWhiteSpace();

        boolean breakWord = "break-word".equals(((DocElement) element).getOverflowWrap()) || "break-word".equals(((DocElement) element).getWordWrap());
        String wordBreak = ((DocElement) element).getWordBreak();
        boolean breakAll = "break-all".equals(wordBreak);
        boolean keepAll = "keep-all".equals(wordBreak);
        if (whiteSpaceMode == CssStyle.WhiteSpace.Pre || whiteSpaceMode == CssStyle.WhiteSpace.Nowrap || (!keepAll && (breakWord || breakAll)))
            return;
        // Default StringTokenizer delimiters (space, tab, newline, CR, form feed) collapse runs of
        // whitespace, so each word's offset is looked up in the text.
        StringTokenizer st = new StringTokenizer(text);
        // Initial array size is the whitespace-token count. It grows below when a long token with
        // slashes is split into pieces.
        int size = st.countTokens();
        el.widths = new float[size];
        el.offsets = new int[size];
        int totalLength = 0;
        for (int i = 0; i < size; i++) {
            // Once size has grown, i can still be below size after the last token is used, so the
            // loop stops when tokens run out.
            if (!st.hasMoreTokens())
                break;
            String sign = st.nextToken();
            // The search starts just past the previous word, so a repeated word maps to its next
            // occurrence rather than its first.
            totalLength = text.indexOf(sign, totalLength);
            // long tokens containing '/' are measured piecewise
            if (sign.length() > 10 && sign.indexOf('/') > 0) {
                StringTokenizer stb = new StringTokenizer(sign, "/");
                size += stb.countTokens() - 1;
                float[] oWW = new float[size];
                int[] oRW = new int[size];
                // Only entries before i are filled so far; they are copied into the larger arrays
                // before the pieces are written from index i on.
                for (int ii = 0; ii < i; ii++) {
                    oWW[ii] = el.widths[ii];
                    oRW[ii] = el.offsets[ii];
                }
                el.widths = oWW;
                el.offsets = oRW;
                while (stb.hasMoreTokens()) {
                    String sb = stb.nextToken();
                    // Every piece, the last one included, is measured with a trailing '/'
                    // appended.
                    el.widths[i] = fe.getStringWidth(sb + "/", scaleFont);
                    totalLength = text.indexOf(sb, totalLength);
                    el.offsets[i] = totalLength;
                    // The +1 skips the '/' or the following space. Any further separators are
                    // skipped by the search for the next piece.
                    totalLength += sb.length() + 1;
                    i++;
                }
                // The inner loop already advanced i past the last piece, and the for loop will
                // advance it again. In the example the pieces fill 1..4, i becomes 4 here, and the
                // loop then ends at 5.
                i--;
            } else {
                el.widths[i] = fe.getStringWidth(sign, scaleFont);
                el.offsets[i] = totalLength;
                // The +1 assumes one separator. Longer whitespace runs are absorbed by the indexOf
                // search for the next word.
                totalLength += sign.length() + 1;
            }
        }
    }

    /**
     * Returns the minimum width, rounded up, needed for the text from character index at: the
     * widest unit that is never split.
     */
    @Override
    public int calculateWidthAt(int at, float chosenWidth) {
        String text = element.getText();
        // Empty or null text, or a start at or past the end, needs no width.
        if (text == null || text.length() == 0 || at >= text.length())
            return 0;

        FontCacheEntry fe = element.getFont();
        if (fe == null)
            return 0;
        boolean scaleFont = getParent() == null ? true : getParent().isReplaced();
        // Elements without the word cache ignore at and return the widest whitespace token. Long
        // tokens with slashes are measured per piece, each with a '/' appended.
        if (!(element instanceof ContentElement)) {
            float prefWidth = 0;
            StringTokenizer st = new StringTokenizer(text);
            while (st.hasMoreTokens()) {
                String sign = st.nextToken();
                if (sign.length() > 10 && sign.indexOf('/') > 0) {
                    StringTokenizer stb = new StringTokenizer(sign, "/");
                    while (stb.hasMoreTokens()) {
                        String sb = stb.nextToken();
                        float sbWidth = fe.getStringWidth(sb + "/", scaleFont);
                        prefWidth = Math.max(prefWidth, sbWidth);
                    }
                } else {
                    prefWidth = Math.max(prefWidth, fe.getStringWidth(sign, scaleFont));
                }
            }
            return (int) Math.ceil(prefWidth);
        }
        // line-breaking
        CssStyle.WhiteSpace whiteSpaceMode = element.getWhiteSpace();
        boolean breakWord = "break-word".equals(element.getStyle().getStringOr("overflow-wrap", null)) | "break-word".equals(element.getStyle().getStringOr("word-wrap", null));
        String wordBreak = ((DocElement) element).getWordBreak();
        boolean breakAll = "break-all".equals(wordBreak);
        boolean keepAll = "keep-all".equals(wordBreak);
        // When the text may break between any characters, the result is the width of a single "w",
        // whatever the text is.
        if (whiteSpaceMode != CssStyle.WhiteSpace.Pre && whiteSpaceMode != CssStyle.WhiteSpace.Nowrap && !keepAll && (breakWord || breakAll)) {
            // breaking all
            float charWidth = fe.getStringWidth("w", scaleFont);
            return (int) Math.ceil(charWidth);
        }
        float maxWidth = 0;
        ContentElement el = (ContentElement) element;
        if (whiteSpaceMode == CssStyle.WhiteSpace.Pre || whiteSpaceMode == CssStyle.WhiteSpace.Nowrap) {
            // The whole unbroken text is cached as a single entry at offset 0. Because widths is
            // then non-null, computeWordOffsets will not replace it later. The result ignores at.
            if (el.widths == null) {
                el.widths = new float[1];
                el.widths[0] = fe.getStringWidth(text, scaleFont);
                el.offsets = new int[1];
                el.offsets[0] = 0;
            }
            maxWidth = el.widths[0];
        } else {
            computeWordOffsets();
            for (int i = 0; i < el.offsets.length; i++) {
                int colAt = el.offsets[i];
                // Words starting before at are skipped, including the one that at falls inside.
                // With offsets {0,4,9} and at=5, only the word at 9 counts.
                if (colAt < at)
                    continue;
                float wordWidth = el.widths[i];
                maxWidth = Math.max(maxWidth, wordWidth);
            }
        }
        return (int) Math.ceil(maxWidth);
    }

    /**
     * With the word cache, it returns the cached width plus a space for the word starting exactly
     * at the index (no space for the last word). If the index falls inside a word, it measures
     * from the index to the next word's start. Negative indexes, and positions inside the last
     * word, give 0.
     */
    public int widthBefore(int endInBoxIndex, boolean fmScaleFont) {
        if (endInBoxIndex < 0)
            return 0;
        float[] oWW = null;
        int[] oRW = null;
        if (element instanceof ContentElement) {
            ContentElement be = (ContentElement) element;
            computeWordOffsets();
            oWW = be.widths;
            oRW = be.offsets;
        }
        float spaceWidth = measureText(" ", fmScaleFont);
        // Fallback when no cache exists: leading spaces after the index are skipped and only the
        // first following word is measured.
        if (oWW == null || oRW == null) {
            String text = element.getText();
            if (endInBoxIndex < 0 || text == null || text.length() == 0 || endInBoxIndex >= text.length())
                return 0;
            // leading spaces are skipped, the first word is measured
            StringBuilder sb = new StringBuilder();
            for (int i = endInBoxIndex; i < text.length(); i++) {

                char c = text.charAt(i);
                if (c == ' ') {
                    if (sb.length() > 0)
                        break;
                    continue;
                }
                sb.append(c);
            }
            return (int) Math.ceil(element.getFont().getStringWidth(sb.toString(), fmScaleFont));
        }
        for (int i = 0; i < oRW.length; i++) {
            // The measured substring runs up to the next word's offset, so it includes the
            // separating whitespace. For "Hello world" with offsets {0,6} and index 2, "llo " is
            // measured.
            if (i < oRW.length - 1 && oRW[i] < endInBoxIndex && oRW[i + 1] > endInBoxIndex) {
                String text = element.getText();
                return (int) Math.ceil(element.getFont().getStringWidth(text.substring(endInBoxIndex, oRW[i + 1]), fmScaleFont));
            }
            if (oRW[i] == endInBoxIndex) {
                return (int) Math.ceil(oWW[i] + ((i == oWW.length - 1) ? 0 : spaceWidth));
            }
        }
        return 0;

    }

    @Override
    public LineBreakResult layout(LayoutPhase phase) {
        // Text does no layout pass of its own here; line pieces come from breakLine.
        return LineBreakResult.OK;
    }

    private float measureText(String text, boolean b) {
        // A missing element or font measures as 0 instead of failing.
        if (element != null && element.getFont() != null)
            return element.getFont().getStringWidth(text, b);
        return 0;
    }

    /**
     * Returns one line piece starting at startColAt that fits in remainingWidth. Judging by the
     * calls here, the box takes the start, the end of the visible text, the index to resume from,
     * the width, whether the text is finished, and whether a newline ended the piece. The method
     * first checks whether the cached word widths already overflow. If not, it tries to fit the
     * whole remainder. Otherwise it seeds a builder with words known to fit and scans the rest
     * character by character for a break point.
     */
    public TextRenderBox breakLine(RowBox row, int startColAt, float remainingWidth, boolean trimStart, LayoutState pl) {
        boolean fmScaleFont = pl.isActive();
        boolean breakWord = "break-word".equals(((DocElement) element).getOverflowWrap()) || "break-word".equals(((DocElement) element).getWordWrap());
        boolean breakAll = "break-all".equals(((DocElement) element).getWordBreak());
        boolean noWrap = false;
        CssStyle.WhiteSpace whiteSpaceMode = element.getWhiteSpace();
        // pre forbids wrapping and keeps leading spaces. nowrap forbids wrapping but still trims.
        // pre-wrap and pre-line wrap but keep leading spaces.
        if (whiteSpaceMode == CssStyle.WhiteSpace.Pre) {
            noWrap = true;
            trimStart = false;
        } else if (whiteSpaceMode == CssStyle.WhiteSpace.Nowrap) {
            noWrap = true;
        } else if (whiteSpaceMode == CssStyle.WhiteSpace.PreWrap) {
            trimStart = false;
        } else if (whiteSpaceMode == CssStyle.WhiteSpace.PreLine) {
            trimStart = false;
        }
        String longestWord = null;
        float lastOkWidth = 0;
        int prevOkLength = 0;
        int startCut = 0;
        String text = element.getText();
        int length = text.length();
        // A start at or past the end yields an empty, final piece at the text length.
        if (startColAt >= length) {
            return new TextRenderBox(element, getParent(), row, length, length, length, lastOkWidth, true, false);
        }
        char[] textChars = text.toCharArray();
        // Only U+0020 spaces are trimmed from the start, not tabs or other whitespace.
        if (trimStart) {
            for (int i = startColAt; i < textChars.length; i++) {
                if (textChars[i] == ' ')
                    startColAt++;
                else
                    break;
            }
        }
        // -------------
        float[] oWW = null;
        int[] oRW = null;
        if (element instanceof ContentElement) {
            ContentElement be = (ContentElement) element;
            // The cache is read as it is, without calling computeWordOffsets, so it may still be
            // null here.
            oWW = be.widths;
            oRW = be.offsets;
        }

        float spaceWidth = measureText(" ", fmScaleFont);
        boolean fitInLine = false;
        // fitInLine is set once the summed word widths from startColAt, each plus a space except
        // the last, reach remainingWidth; it then skips the whole-remainder shortcut. With widths
        // {30,40,50}, a space of 5 and 70 remaining: 35, then 80 >= 70 sets it. A start inside a
        // word stops the sum with the flag left false.
        if (oWW != null && oRW != null) {
            float summ = 0;
            for (int i = 0; i < oWW.length; i++) {
                if (i < oWW.length - 1 && oRW[i] < startColAt && oRW[i + 1] > startColAt) {
                    break;
                }
                if (oRW[i] >= startColAt) {
                    summ += (oWW[i] + ((i == oWW.length - 1) ? 0 : spaceWidth));
                    if (Math.ceil(summ) >= remainingWidth) {
                        fitInLine = true;
                        break;
                    }
                }
            }
        }
        // ------------- optimization, try to fit everything
        String fitRemainder = null;
        if (!fitInLine) {
            fitRemainder = text.substring(startColAt);
            float remainderWidth = (float) Math.ceil(measureText(fitRemainder, fmScaleFont));
            // Text containing a soft hyphen never takes this shortcut, because the character scan
            // below is what drops soft hyphens from the measured text.
            if (remainderWidth <= remainingWidth && fitRemainder.indexOf('\u00AD') < 0) {
                int nAt = fitRemainder.indexOf('\n');
                // With a newline, the piece ends before it and resumes just after it, marked as a
                // line-feed break and not as the end of the text.
                if (nAt < 0) {
                    return new TextRenderBox(element, getParent(), row, startColAt, textChars.length, textChars.length, remainderWidth, true, false);
                } else {
                    return new TextRenderBox(element, getParent(), row, startColAt, startColAt + nAt, startColAt + nAt + 1,
                            (float) Math.ceil(measureText(fitRemainder.substring(0, nAt), fmScaleFont)), false, true);
                }
            }
        }
        // -------------
        StringBuilder sb;
        int prevOkWordsLength = 0;
        boolean isFinalEnd = false;
        boolean lineFeedBreak = false;
        // With no wrapping, a newline or a soft hyphen ahead, the builder starts empty and every
        // character goes through the scan.
        if (noWrap || text.indexOf('\n', startColAt) >= 0 || text.indexOf('\u00AD', startColAt) >= 0) {
            sb = new StringBuilder();
        } else {
            // Greedy word prefix from the cache. prevOkWordsLength lags one word behind
            // prevOkLength, so the seed stops one word short of the last fitting word, and the
            // scan re-checks that word. For "ab cd ef" with offsets {0,3,6}, each word 10 wide, a
            // space of 4 and 40 remaining: sums 14, then 28, then 42 fails, and the seed is "ab".
            if (oWW != null && oRW != null) {
                int summ = 0;
                lastOkWidth = 0;
                for (int i = 0; i < oWW.length; i++) {
                    if (i < oWW.length - 1 && oRW[i] < startColAt && oRW[i + 1] > startColAt) {
                        // When startColAt falls inside word i, its width runs from the start to
                        // the character before the next word's offset.
                        lastOkWidth = (float) Math.ceil(measureText(text.substring(startColAt, oRW[i + 1] - 1), fmScaleFont));
                    } else {
                        if (oRW[i] >= startColAt) {
                            lastOkWidth = (float) Math.ceil(oWW[i]);
                        }
                    }
                    if (lastOkWidth > 0) {
                        if (lastOkWidth + summ + spaceWidth < remainingWidth) {
                            prevOkWordsLength = prevOkLength;
                            if (i < oRW.length - 1) {
                                prevOkLength = oRW[i + 1] - startColAt - 1;
                            } else {// last element
                                prevOkLength = length - startColAt;
                            }
                            summ += (lastOkWidth + spaceWidth);
                        } else {
                            break;
                        }
                        lastOkWidth = 0;
                    }
                }
                prevOkLength = prevOkWordsLength;
                String initial = text.substring(startColAt, startColAt + prevOkLength);
                sb = new StringBuilder(initial);

            } else {
                // Fallback without the cache: splitting on single spaces turns runs of spaces into
                // empty words, and each of these still adds a space width.
                String[] preWords = fitRemainder != null ? fitRemainder.split(" ") : text.substring(startColAt).split(" ");
                int summ = 0;
                for (String s : preWords) {
                    lastOkWidth = (float) Math.ceil(measureText(s, fmScaleFont));
                    if (lastOkWidth + summ + spaceWidth < remainingWidth) {
                        prevOkWordsLength = prevOkLength;
                        prevOkLength += s.length() + 1;
                        summ += (lastOkWidth + spaceWidth);
                    } else {
                        break;
                    }
                }
                prevOkLength = prevOkWordsLength;
                // prevOkLength counted one separator after each word. Dropping one removes the
                // trailing space, so "ab","cd" fitting out of "ab cd ef" gives 3, then 2, and the
                // seed is "ab".
                if (prevOkLength > 0)
                    prevOkLength--;
                String initial = text.substring(startColAt, startColAt + prevOkLength);
                sb = new StringBuilder(initial);
            }
        }
        // A space only counts as a break point in the first branch once content has been added.
        // This stays false while the prefix is empty and no non-space character has been appended.
        boolean lastCAdded = prevOkLength > 0;
        // pc is the previous character, passed to canBreakBetween. It is 0 when there is no seeded
        // prefix.
        char pc = prevOkLength == 0 ? (char) 0 : textChars[startColAt + prevOkLength - 1];
        for (int i = startColAt + prevOkLength; i < textChars.length; i++) {
            char c = textChars[i];
            // A space after content, a newline or a soft hyphen is a break point where the builder
            // so far is measured.
            if (c == ' ' && lastCAdded || c == '\n' || c == '\u00AD') {
                String str = sb.toString();
                float width = (float) Math.ceil(measureText(str, fmScaleFont));
                // On overflow, the last accepted break is kept. If none exists yet, the
                // overflowing text is taken anyway so the line always advances, and the spaces
                // after it are skipped when trimming.
                if (width > remainingWidth && !noWrap) {
                    if (longestWord == null) {
                        i++;
                        while (trimStart && i < textChars.length && textChars[i] == ' ')
                            i++;
                        longestWord = str;
                        lastOkWidth = width;
                        startCut = i - startColAt;
                    }
                    break;
                } else {
                    // A newline that fits ends the piece, which resumes after the newline and any
                    // trimmed spaces.
                    if (c == '\n') {
                        i++;
                        while (trimStart && i < textChars.length && textChars[i] == ' ')
                            i++;
                        longestWord = str;
                        lastOkWidth = width;
                        startCut = i - startColAt;
                        lineFeedBreak = true;
                        break;
                    } else {
                        longestWord = str;
                        if (i == textChars.length - 1)
                            isFinalEnd = true;
                        // A soft hyphen is never appended, and a space that is the last character
                        // is not appended either. The resume point moves just past this character.
                        if (c != '\u00AD' && (c != ' ' || !isFinalEnd))
                            sb.append(c);
                        lastOkWidth = (float) Math.ceil(measureText(sb.toString(), fmScaleFont));
                        startCut = i - startColAt + 1;
                    }
                }
            } else if (i == textChars.length - 1) {
                // last character of the text
                sb.append(c);
                String str = sb.toString();
                float width = (float) Math.ceil(measureText(str, fmScaleFont));
                boolean nothingFitted = longestWord == null;
                // The last character is accepted when it fits, when nothing has fitted yet, or
                // when wrapping is off. In the last two cases the width may exceed remainingWidth.
                if (width <= remainingWidth || longestWord == null || noWrap) {
                    longestWord = str;
                    lastOkWidth = width;
                    startCut = i - startColAt + 1;
                    isFinalEnd = true;
                }
                // Under break-all, or break-word with nothing fitted, an overflowing last
                // character is moved to the next piece instead. i > startColAt keeps at least one
                // character on this line.
                if (i > startColAt && (breakAll || breakWord && nothingFitted) && (width > remainingWidth && !noWrap)) {
                    lastOkWidth = (float) Math.ceil(measureText(str.substring(0, str.length() - 1), fmScaleFont));
                    startCut = i - startColAt;
                    isFinalEnd = false;
                    break;
                }
            } else {
                if (ContentElement.canBreakBetween(pc, c)) {
                    // break opportunity between the previous and the current character
                    String str = sb.toString();
                    float width = (float) Math.ceil(measureText(str, fmScaleFont));
                    // When the text before this break opportunity overflows, the cut falls before
                    // it. If nothing was accepted yet, the overflowing text is taken as it is, as
                    // with spaces above.
                    if (width > remainingWidth && !noWrap) {
                        if (longestWord == null) {
                            i++;
                            while (trimStart && i < textChars.length && textChars[i] == ' ')
                                i++;
                            longestWord = str;
                            lastOkWidth = width;
                            startCut = i - startColAt;
                        }
                        break;
                    }
                    longestWord = str;
                    sb.append(c);
                    lastOkWidth = (float) Math.ceil(measureText(sb.toString(), fmScaleFont));
                    // The accepted text stops before c, so the resume point is c's index even
                    // though the builder now holds c.
                    startCut = i - startColAt;
                } else {
                    lastCAdded = true;
                    sb.append(c);
                    // Character-level breaking: once appending c makes the text wider than the
                    // line, the cut falls before c. i > startColAt keeps at least one character on
                    // the line.
                    if (i > startColAt && (breakAll || breakWord && longestWord == null)) {
                        String str = sb.toString();
                        if ((float) Math.ceil(measureText(str, fmScaleFont)) > remainingWidth && !noWrap) {
                            lastOkWidth = (float) Math.ceil(measureText(str.substring(0, str.length() - 1), fmScaleFont));
                            startCut = i - startColAt;
                            break;
                        }
                    }
                }
            }
            pc = c;
        }
        // The resume point is clamped so it never passes the text end.
        if (startCut + startColAt > textChars.length)
            startCut = textChars.length - startColAt;
        // endAt is the resume index, taken before the trailing whitespace is trimmed below, so the
        // next piece does not start with that whitespace.
        int endAt = startColAt + startCut;
        // Unless the text is finished, one trailing whitespace character is removed from the
        // visible end and the width is measured again without it.
        if (!isFinalEnd && startColAt + startCut - 1 >= 0 && Character.isWhitespace(textChars[startColAt + startCut - 1])) {
            lastOkWidth = (float) Math.ceil(measureText(text.substring(startColAt, startColAt + startCut - 1), fmScaleFont));
            startCut--;
        }
        return new TextRenderBox(element, getParent(), row, startColAt, startColAt + startCut, endAt, lastOkWidth, isFinalEnd, lineFeedBreak);
    }

    @Override
    public StringBuilder toTreeString(int i, int indent) {
        // Depths below 5 contribute nothing to the tree dump.
        if (i < 5)
            return new StringBuilder();
        final StringBuilder space = indent(indent);
        final StringBuilder strBuilder = new StringBuilder(space).append("\"").append(element.getText()).append("\"\n");
        return strBuilder;
    }

    /**
     * When the renderer can draw text, it sets links, anchors, colors, direction, font and
     * vertical alignment, draws the text, then undoes part of that state. Otherwise it defers to
     * the base paint.
     */
    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer out = (PageRenderer) getOutput();
        if (out.canRenderText()) {
            String text = element.getText();
            CssStyle.WhiteSpace whiteSpaceMode = getParent().element.getWhiteSpace();
            if (element.isRtl()) {
                // mirror brackets
                char[] ch = text.toCharArray();
                for (int i = 0; i < ch.length; i++) {
                    switch (ch[i]) {
                        case '(':
                            ch[i] = ')';
                            break;
                        case ')':
                            ch[i] = '(';
                            break;
                        case '{':
                            ch[i] = '}';
                            break;
                        case '}':
                            ch[i] = '{';
                            break;
                        case '[':
                            ch[i] = ']';
                            break;
                        case ']':
                            ch[i] = '[';
                            break;
                        default:
                            break;
                    }
                }
                text = new String(ch);
            }
            String link = null;
            CssValue srcV = element.getStyle().getCssName("href");
            if (srcV != null) {
                link = srcV.toString();
            }
            CssValue srcI = element.getStyle().getCssName("id");
            // The id is passed on only when the renderer already knows it.
            if (srcI != null && out.hasId(srcI.toString())) {
                out.setTitle(srcI.toString());
                out.setLang(srcI.toString());
            }
            // The destination name takes precedence over the anchor name. Whichever is found is
            // reused after drawing in setLang.
            CssValue anchorName = element.getStyle().getCssName("melvatro-destination-name");
            if (anchorName != null)
                out.setTitle(anchorName.toString());
            else {
                anchorName = element.getStyle().getCssName("melvatro-anchor-name");
                if (anchorName != null)
                    out.setTitle(anchorName.toString());
            }
            // The current background color is saved so it can be restored after drawing, if this
            // text set its own.
            RgbaColor cColer = out.getBackgroundColor();
            int linkAnchor0Ri = 0;

            // For output that is not RTF, the link is opened and the color set before the font
            // setup, and only if the text has visible characters. RTF does both later.
            // linkAnchor0Ri marks an open link, closed after drawing by drawIndexed.
            if (!out.isRtf() && hasVisibleChars(text)) {
                if (link != null) {
                    out.beginLink(link, true, "", 0, 0, getLineIndex(out), getLanguage(), null);
                    linkAnchor0Ri = 1;
                }
                RgbaColor color = element.getStyle().getColor("color", null);
                out.setColor(color);
            }
            int parentSpan = getSpan();
            if (linkAnchor0Ri != 0)
                parentSpan &= 14;
            // A positive span value goes to setFontSize here and to setLineHeight after drawing.
            if (parentSpan > 0) {
                out.setFontSize(parentSpan);
            }
            if (out.isRtf() && hasVisibleChars(text)) {
                RgbaColor color = element.getStyle().getColor("color", null);
                out.setColor(color);
            }

            RgbaColor bgColor = element.getStyle().getColor("background-color", null, true);
            out.setBackgroundColor(bgColor);
            // When this text's direction differs from its parent's, endCell is called before
            // drawing and clearLinks after.
            if (getParent().isRtl() != element.isRtl()) {
                out.endCell();
            }
            out.setDirection(getParent().isRtl(), false);

            out.setFont(element.getFont());
            CssKeyword vAlign = element.getStyle().getCssName("vertical-align");
            // Vertical alignment is sent only for super and sub, and is reset to "nosupsub" after
            // drawing.
            if (vAlign == CssKeyword.SUPER || vAlign == CssKeyword.SUB)
                out.setVerticalAlign(vAlign.toString());
            if (hasVisibleChars(text)) {
                if (out.isRtf() && link != null) {
                    out.beginLink(link, true, "", 0, 0, getLineIndex(out), getLanguage(), null);
                    linkAnchor0Ri = 1;
                }
            }
            // Preformatted text with newlines is drawn line by line for RTF. Each non-empty line
            // gets a trailing space and an endDocument call, and empty lines produce no call.
            // "a\n\nb" draws "a ", ends, then draws "b" with no end call after it.
            if ((whiteSpaceMode == CssStyle.WhiteSpace.Pre || whiteSpaceMode == CssStyle.WhiteSpace.PreWrap) && text.indexOf('\n') >= 0) {
                if (out.isRtf()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (c == '\n') {
                            if (sb.length() > 0) {
                                sb.append(" ");
                                out.drawText(sb.toString(), 0, 0);
                                out.endDocument();
                            }
                            sb.setLength(0);
                        } else
                            sb.append(c);
                    }
                    if (sb.length() > 0) {
                        out.drawText(sb.toString(), 0, 0);
                    }
                } else if (out instanceof PageRenderer) {
                    out.drawText(text, 0, 0);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (c == '\n') {
                            if (sb.length() > 0) {
                                sb.append(" ");
                                out.drawText(sb.toString(), 0, 0);
                            }
                            sb = new StringBuilder();
                        } else
                            sb.append(c);
                    }
                    if (sb.length() > 0) {
                        out.drawText(sb.toString(), 0, 0);
                    }
                }
            } else {
                // Every other case draws the whole text in one call.
                out.drawText(text, 0, 0);
            }
            if (getParent().isRtl() != element.isRtl()) {
                out.clearLinks();
            }
            if (linkAnchor0Ri != 0)
                out.drawIndexed(true, getLineIndex(out));
            if (vAlign == CssKeyword.SUPER || vAlign == CssKeyword.SUB)
                out.setVerticalAlign("nosupsub");
            if (parentSpan > 0) {
                out.setLineHeight(parentSpan);
            }
            if (anchorName != null)
                out.setLang(anchorName.toString());
            if (bgColor != null && cColer != null && !out.isRtf()) {
                out.setBackgroundColor(cColer);
            }
            return LineBreakResult.OK;
        }
        return super.paint();
    }

    private boolean hasVisibleChars(String s) {
        if (s == null)
            return false;
        s = s.trim();
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != 160 && !Character.isWhitespace(ch))
                return true;
        }
        return false;
    }

    /**
     * Inside an artifact, -1 is returned without touching the cached index. Otherwise a new index
     * comes from nextIndex on first use or whenever the state is complete, and the cached one is
     * reused in between.
     */
    public int getLineIndex(LayoutState pl) {
        if (pl.isInArtifact())
            return -1;
        if (lineIndex < 0 || pl.isComplete())
            lineIndex = pl.nextIndex();
        return lineIndex;
    }
}
