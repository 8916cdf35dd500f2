/*
 * Lays out and paints an HTML select element as a fixed-size box whose rows come from its option
 * and optgroup children. calculateWidth walks the children once and fills the shared options list
 * and selectedIndex, then caches the box width. layout reads that width, derives the height from
 * the line height times the size attribute, and records the offset. paint and toTreeString read
 * options, selectedIndex, visibleRows and scrollbarWidth, so they depend on calculateWidth and
 * layout having run first. paint draws text, highlights and scrollbar arrows directly, or, when
 * the output reports a pending break, passes the options to drawFormField instead.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Length;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.io.IOException;

public final class SelectBoxRenderer extends RenderBox2 implements LayoutItem {

    /**
     * Number of rows shown, from the size attribute and never below 1; a value of 1 selects the
     * single-row drawing path with one arrow.
     */
    private int visibleRows;
    /**
     * Index into options of the row treated as selected; set by calculateWidth and defaulting to 0
     * when nothing is marked selected.
     */
    private int selectedIndex;
    /**
     * Display strings in document order; options inside an optgroup carry a four-space prefix, and
     * an empty select holds one empty string.
     */
    private Vector<String> options;
    /**
     * Short.MIN_VALUE marks the width as not yet computed; once it is non-negative, calculateWidth
     * returns it unchanged, so options are built only on that first run.
     */
    private int cachedWidth = Short.MIN_VALUE;
    /**
     * Copied from the output's active state in layout and passed to every width measurement of
     * option text.
     */
    private boolean bold;
    /**
     * Horizontal shift set through setOffsetX; paint pushes it as the outer translation and
     * getOffset reports it.
     */
    private float horizontalOffset;
    /**
     * Equals the select's line height, or 0 when either scrollbar property is none; paint reserves
     * this width on the right edge.
     */
    private int scrollbarWidth;
    /**
     * Available width used by the last full layout; the sentinel -163840 forces the next layout
     * call to run.
     */
    float lastAvailableWidth = Short.MIN_VALUE * 5f;
    LayoutPhase lastLayoutMode = null;

    public SelectBoxRenderer(com.melvatro.html.doc.elements.DocElement element) {
        super(element);
    }

    @Override
    public int getPreferredWidth(float maxWidth) {
        return calculateWidth(maxWidth) + getBorderLeft(maxWidth);
    }

    @Override
    public int calculateWidth(float availableWidth) {

        if(cachedWidth >= 0){
            return cachedWidth;
        }

        int minimumWidth = 0;
        // Only absolute min-width values act as a floor; auto and percentages are ignored.
        Length minWidth = getMinWidth();
        if(!minWidth.isAuto() && !minWidth.isPercent()){
            minimumWidth = minWidth.resolveInt(availableWidth, element);
        }

        // A floated select with an explicit width never gets narrower than that width.
        if(isFloated()){
            Length containerW = getContainerWidth();
            if(!containerW.isAuto()) {
                minimumWidth = Math.max(minimumWidth, containerW.resolveInt(availableWidth, element));
            }
        }

        // Reset so the loop below rebuilds options and the selection from scratch.
        selectedIndex = -1;
        options = new Vector<String>();

        float maxWidth = 0;
        float firstOptWidth = -1;
        float selectedOptWidth = -1;
        SelectElement select = (SelectElement)element;
        boolean multiple = select.isMultiple();
        List children = select.getChildren();
        int i = 0;
        if(children!=null){
            for(DocElement child: (List<DocElement>) children) {
                // Only OPTION children of an optgroup become rows; any other child of the group is
                // skipped and does not advance the index.
                if(child.getTag() == ElementKind.OPTGROUP) {
                    for(com.melvatro.html.doc.elements.Element opt: child.getChildren()) {
                        if(opt.getTag() != ElementKind.OPTION) {
                            continue;
                        }
                        // The indent is part of the stored text, so it both widens the measurement
                        // and appears when the row is drawn.
                        String s = "    " + opt.getText();

                        float w = element.getFont().getStringWidth(s, bold);
                        maxWidth = Math.max(maxWidth, w);
                        if(firstOptWidth < 0) {
                            firstOptWidth = w;
                        }
                        // Without multiple every selected option overwrites the index, so the last
                        // one wins; with multiple only the first one counts. For example, options
                        // 1 and 3 both selected give 3 normally and 1 with multiple.
                        if (opt.getStyle().getAttribute("selected") != null && (!multiple || selectedIndex < 0)) {
                            selectedIndex = i;
                            // The width is taken from the first selected option only, even when a
                            // later selected option moves selectedIndex.
                            if(selectedOptWidth < 0) {
                                selectedOptWidth = w;
                            }
                        }
                        options.add(s);
                        i++;
                    }

                } else if(child.getTag() == ElementKind.OPTION) {
                    // Top-level options are stored and measured without the optgroup indent.
                    String s = child.getText();

                    float w = element.getFont().getStringWidth(s, bold);

                    maxWidth = Math.max(maxWidth, w);
                    if(firstOptWidth < 0) {
                        firstOptWidth = w;
                    }
                    if (child.getStyle().getAttribute("selected") != null && (!multiple || selectedIndex < 0)) {
                        selectedIndex = i;
                        if(selectedOptWidth < 0) {
                            selectedOptWidth = w;
                        }
                    }
                    options.add(s);
                    i++;
                }
            }
        }
        // The placeholder row keeps options.get(selectedIndex) valid for an empty select.
        if(i == 0){
            options.add("");
        }
        if(selectedIndex < 0){
            selectedIndex = 0;
        }
        // Inside a flex container, a select whose width is auto sizes to the selected option, or to the first
        // option if none is selected, rather than to the widest one. With no options both stay -1
        // and the width falls back to 0.
        if(isFlexChild() && getContainerWidth().isUndefined()){
            if(selectedOptWidth < 0){
                selectedOptWidth = Math.max(0, firstOptWidth);
            }
            maxWidth = selectedOptWidth;
        }

        // Either property set to none removes the scrollbar; otherwise its width is one line
        // height.
        boolean noScrollbar = select.getStyle().getCssName("scrollbar") == CssKeyword.none || select.getStyle().getCssName("scrollbar-width") == CssKeyword.none;
        int sbWidth = noScrollbar ? 0 : (int)select.getLineHeight();

        // Width is rounded to the nearest pixel before the floor is applied. For example, widest
        // text 57.6, no min-width, scrollbar 16 and spacing 6 give 58 + 16 + 6 = 80.
        cachedWidth = Math.max((int)(maxWidth + 0.5f), minimumWidth) + sbWidth + getHorizontalSpacing(availableWidth);
        return cachedWidth;
    }

    @Override
    public void applyWidth(float availableWidth) throws ForcedTerminationException, IOException {
        // The layout is measured against a temporary LayoutState that is effectively unbounded in
        // width, then the previous output is pushed back even when layout throws.
        float availableHeight = element.getLayoutState().getPageHeight();
        LayoutState currentOutput = getOutput();
        // The measuring state gets Short.MAX_VALUE as its width and the page height of the
        // element's current state.
        LayoutState measureLayout = new LayoutState(null, null, Short.MAX_VALUE, availableHeight, true);
        element.getContext().setLayoutState(measureLayout);
        measureLayout.setAvailableWidth(availableWidth);
        try {
            layout(LayoutPhase.Stretch);
        }finally{
            measureLayout.popWidth();
            // What the measuring layout produced is merged into the saved output before that
            // output is reinstated.
            mergeItems(currentOutput, measureLayout);
            element.getContext().setLayoutState(currentOutput);
        }
    }

    @Override
    public LineBreakResult layout(LayoutPhase layoutPhase) throws IOException {
        LayoutState l = getOutput();
        // The width is truncated to int, so 300.7 and 300.2 both count as 300 and do not trigger a
        // new layout.
        float width = (int)l.getAvailableWidth();
        if(width == lastAvailableWidth && layoutPhase != LayoutPhase.Special
                && layoutPhase !=  LayoutPhase.ApplyComputed
		        && layoutPhase !=  LayoutPhase.AlignPercentual ){
            return LineBreakResult.OK;
        }else{
            // a MinWidth pass does not cache the available width
            if(layoutPhase != LayoutPhase.MinWidth){
                lastAvailableWidth = width;
            }else{
                lastAvailableWidth = Short.MIN_VALUE * 5f;
            }
        }
        lastLayoutMode = layoutPhase;

        // Because calculateWidth caches its result, this flag affects text measurement only if it
        // is set before calculateWidth first runs.
        bold = l.isActive();
        SelectElement select = (SelectElement)element;
        boolean noScrollbar = select.getStyle().getCssName("scrollbar") == CssKeyword.none || select.getStyle().getCssName("scrollbar-width") == CssKeyword.none;
        scrollbarWidth = noScrollbar ? 0 : (int)select.getLineHeight();
        // A missing, zero or negative size gives one row.
        visibleRows = Math.max(1, select.getStyle().getInt("size", 1));
        availableWidth = (int)l.getAvailableWidth();
        // Height is line height times rows. For example, line height 18 and size 4 give 72.
        LineBreakResult result = resolveHorizontalLayout(l, calculateWidth(availableWidth), element.getLineHeight() * visibleRows, true);
        offset = new FloatPoint(computeLeftOffset(availableWidth), computeTopOffset(availableWidth));
        handlePageBreakStyles(l);
        return result;
    }

    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer out = (PageRenderer)getOutput();
        SelectElement select = (SelectElement)element;
        float width =  contentWidth;
        // Two translations are applied here; they are undone by the two popBox calls at the
        // end.
        out.pushBox(new FloatPoint(horizontalOffset, 0));
        out.pushBox(offset);

        boolean transformed = applyTransform(out);

        FloatPoint p = out.getPosition();
        boolean multiple = select.isMultiple();
        float rowHeight = select.getLineHeight();
        RgbaColor initialColor = out.getColor();
        RgbaColor color = element.getStyle().getColor("color", null);
        out.setDirection(element.isRtlText(), false);

        // On an empty output the select is bracketed by "[" here and " ]" at the end.
        if(out.isEmpty()){
            out.setFont(element.getFont());
            out.setColor(color);
            out.drawText("[", (int) horizontalOffset, 0);
        }

        paint(out);

        // The direct drawing path; the else branch below hands the same options to drawFormField.
        if(!out.hasPendingBreak()){
            out.onStart();
            // The background fill spans the content plus all four borders.
            out.fillRectD((int)p.getX()-getBorderLeft(width), (int)p.getY()-getBorderTop(width), (int)contentWidth + getBorderLeft(width)+ getBorderRight(width),  resolvedHeight + getBorderTop(width) + getBorderBottom(width));
            if(color != null){
                out.setColor(color);
            }
            // draw value

            int ascent = (int)select.getFont().getAscent(out.isActive());
            out.setFont(element.getFont());

            // One right-to-left option is enough to right-align every row.
            boolean rtl = false;
            List<String> parts = new ArrayList<String>();
            for(int i=0; i<options.size(); i++) {
                if(select.getOption(i) != null && FontCache.isRtlScript(options.get(i))) {
                    rtl = true;
                    break;
                }
            }
            if(visibleRows==1){
                String value = toVisualText(options.get(selectedIndex));
                // The single row is centred vertically. For example, ascent 12, box height 20 and item
                // height 14 give 12 + (20 - 14 - 1) / 2 = 14.
                int yRow = ascent + (resolvedHeight - (int)(select.getLineHeight() + 0.5f) - 1) / 2;
                float xOffset = 0;
                if(rtl) {
                    float tw = element.getFont().getStringWidth(value, out.isActive());
                    if(tw < contentWidth) {
                        // Right alignment leaves room for the scrollbar. For example, content
                        // width 120, text width 50 and scrollbar 16 give an x offset of 54.
                        xOffset += contentWidth - tw - scrollbarWidth;
                    }
                }
                out.drawText(value, (int)(p.getX() + xOffset), (int)(p.getY() + yRow));
            }else{
                // The visible window starts at the selected row and runs down to the end of the
                // list.
                int yRow = 0;
                int optIndex = selectedIndex;
                int nVisible = visibleRows;
                int totalHeight = (int)((options.size() - selectedIndex) * rowHeight);
                // if the rows from the selection on do not fill the box, earlier rows are shown as well
                if(totalHeight < resolvedHeight){
                    int extVisible = (int)((resolvedHeight - totalHeight) / rowHeight);
                    int yRest = (resolvedHeight - totalHeight) % (int)rowHeight;
                    if(yRest > 0){
                        yRow -= rowHeight - yRest;
                    }
                    optIndex -= extVisible + (yRest > 0 ? 1 : 0);
                    nVisible += extVisible + (yRest > 0 ? 1 : 0);
                    // The window never starts before the first option.
                    optIndex = Math.max(0, optIndex);
                }
                // A box taller than the requested rows, for example from CSS height, drops the row
                // limit; the loop then stops only at the end of options.
                if(visibleRows * rowHeight < resolvedHeight){
                    nVisible = Short.MAX_VALUE;
                }


                for(int i=0; i<nVisible; i++){
                    if(optIndex + i >= options.size()){
                        break;
                    }
                    OptionElement opt = select.getOption(optIndex + i);
                    if(opt == null) {
                        continue;
                    }
                    // With multiple, every row uses its option's own background-color and color;
                    // otherwise only the selected row does.
                    if(multiple || selectedIndex == optIndex + i) {
                        RgbaColor bgColor = opt.getStyle().getColor("background-color", null);
                        if(bgColor != null){
                            out.setColor(bgColor);
                            // The highlight spans the borders but stops short of the scrollbar.
                            out.fillRect((int)(p.getX()-getBorderLeft(width)), (int)p.getY() + yRow
                                    , (int)contentWidth - scrollbarWidth + getBorderLeft(width)+ getBorderRight(width), (int)rowHeight);
                        }
                        RgbaColor fgColor = opt.getStyle().getColor("color", null);
                        if(fgColor != null){
                            out.setColor(fgColor);
                        }
                    }

                    // draw value
                    String value = toVisualText(options.get(optIndex + i));

                    float xOffset = 0;
                    if(rtl) {
                        float tw = element.getFont().getStringWidth(value, out.isActive());
                        if(tw < contentWidth) {
                            xOffset += contentWidth - tw - scrollbarWidth;
                        }
                    }
                    out.drawText(value, (int)(p.getX() + xOffset), (int)p.getY() + ascent + yRow);

                    yRow += rowHeight;
                    // The color is reset after each row so a highlight color does not carry over
                    // to the next row.
                    if(color != null) {
                        out.setColor(color);
                    }else{
                        out.setColor(initialColor);
                    }
                }
            }

            if(transformed){
                restoreGraphics(out);
            }
            // The transform is removed before clearBreaks.
            out.clearBreaks();

            // The transform is applied again after clearBreaks, so the scrollbar and the borders
            // drawn below are transformed too.
            transformed = applyTransform(out);

            // draw scrollbar
            if(scrollbarWidth > 0){
                RgbaColor bgScrollColor = element.getStyle().getColor("scrollbar-highlight-color", new RgbaColor(nearWhiteColor));
                RgbaColor arrowColor = element.getStyle().getColor("scrollbar-arrow-color", new RgbaColor(dimGrayColor));
                // Arrow padding is a quarter of the row height, but at least 2 pixels; row height
                // 18 gives 4.
                int padding = Math.max(2, (int)rowHeight / 4);
                int x0 = (int)p.getX();
                // Measured from x0, so the scrollbar sits flush against the right border.
                int x = (int)contentWidth + getBorderRight(width) - scrollbarWidth;
                int y = (int)p.getY() - getBorderTop(width);

                out.setColor(bgScrollColor);
                out.fillRect(x0+x, y, scrollbarWidth, resolvedHeight + getBorderTop(width) + getBorderBottom(width));
                Object oldHint = out.getHint(RenderingHints.KEY_ANTIALIASING);
                out.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                out.setColor(arrowColor);
                out.setColor(arrowColor);
                // Stroke width scales with the row height; row height 18 gives 1.5.
                out.setStroke(new BasicStroke(rowHeight / 12f));
                // A single-row box gets one arrow, pointing down unless the select reports
                // isChecked, in which case the triangle points up.
                if(visibleRows == 1) {
                    // The arrow's top sits a quarter of the box height down, shifted by the top
                    // offset.
                    int yy = resolvedHeight / 4 + computeTopOffset(contentWidth);
                    int xx = x + padding;
                    // The arrow width is forced to an even number so that arrowWidth / 2 lands on a
                    // whole-pixel apex. For example, rowHeight 15 and padding 3 give 9, which
                    // becomes 8.
                    int arrowWidth = (((int) rowHeight - padding * 2) >> 1) << 1;
                    int[] xPoints = {xx, arrowWidth / 2 + xx, xx + arrowWidth};
                    int[] yPoints = !select.isChecked() ? new int[] {yy, yy + arrowWidth / 2, yy} :
                            new int[] {yy + arrowWidth / 2, yy, yy + arrowWidth / 2 };
                    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                    path.moveTo(x0 + xPoints[0], y + yPoints[0]);
                    for (int pointIndex = 1; pointIndex < xPoints.length; pointIndex++) {
                        path.lineTo(x0 + xPoints[pointIndex], y + yPoints[pointIndex]);
                    }
                    out.drawShape(path);
                }else {
                    int xx = x + padding;
                    int arrowWidth = (((int) rowHeight - padding * 2) >> 1) << 1;
                    int yy = padding + computeTopOffset(contentWidth);
                    int[] xPoints = {xx, arrowWidth / 2 + xx, xx + arrowWidth};
                    int[] yPoints = {yy + arrowWidth / 2, yy, yy + arrowWidth / 2};
                    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                    path.moveTo(x0 + xPoints[0], y + yPoints[0]);
                    for (int pointIndex = 1; pointIndex < xPoints.length; pointIndex++) {
                        path.lineTo(x0 + xPoints[pointIndex], y + yPoints[pointIndex]);
                    }
                    out.drawShape(path);

                    // The lower arrow ends one pixel above the bottom of the content height.
                    int yyy = resolvedHeight - arrowWidth - 1;
                    int[] yPoints1 = {yyy, arrowWidth / 2 + yyy, yyy};
                    GeneralPath path1 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                    path1.moveTo(x0 + xPoints[0], y + yPoints1[0]);
                    for (int pointIndex = 1; pointIndex < xPoints.length; pointIndex++) {
                        path1.lineTo(x0 + xPoints[pointIndex], y + yPoints1[pointIndex]);
                    }
                    out.drawShape(path1);
                }
                // The previous antialiasing hint is restored so later drawing is unaffected.
                out.setHint(RenderingHints.KEY_ANTIALIASING, oldHint);
            }

        }else{
            // With a pending break, each option becomes a TextToken holding its visual text, its
            // value attribute and its own selected state; the field kind passed below depends only
            // on whether more than one row is shown.
            String readOnly = element.getStyle().getAttribute("readonly");
            String selName = element.getStyle().getAttribute("name");
            Bounds area = new Bounds(p.getX()-getBorderLeft(width), p.getY() - getBorderTop(width)
                    , contentWidth + getBorderLeft(width) + getBorderRight(width), resolvedHeight + getBorderTop(width) + getBorderBottom(width));

            java.util.List optionList = new ArrayList();
            boolean rtl = false;
            for(int i=0; i<options.size(); i++) {
                OptionElement opt = select.getOption(i);
                if(opt == null) {
                    continue;
                }
                String optValue = opt.getStyle().getAttribute("value");
                optionList.add(new PageRenderer.TextToken(
                        toVisualText(options.get(i)),
                       optValue == null ? null : toVisualText(optValue.toString()),
                       opt.isSelected()));
                // Here every option with an element is checked for right-to-left script, not only
                // the first match.
                if(FontCache.isRtlScript(options.get(i))) {
                    rtl = true;
                }
            }
            boolean isMultiple = element.getStyle().getAttribute("multiple") != null;
            out.drawFormField(element, visibleRows>1 ? 8 : 9, area, null, selName != null ? selName.toString() : null
                    , false, optionList, isMultiple, readOnly != null, visibleRows, rtl ? 2 :0, element.getContext().getDefaultFontFamily(), element == null ? 0 : element.getFontSizeValue(), element.getStyle().getStringOr("font-style", "normal"), getTitle(out), getLanguage(), null);
        }

        if(out.isEmpty()){
            out.drawText(" ]", (int) horizontalOffset, 0);
        }
        out.setStroke(new BasicStroke(1f));
        // Borders are painted on both paths, after the stroke is reset to 1 pixel.
        paintBorders(out);
        out.setColor(initialColor);
        if(transformed){
            restoreGraphics(out);
        }

        // The two pops undo the offset and horizontal translations pushed at the start, in reverse
        // order.
        out.popBox();

        out.popBox();

        return LineBreakResult.OK;
    }

    @Override
    public float getOffset() {
        return horizontalOffset;
    }

    @Override
    public int getBaselineOffset(LayoutState pageLayout) {
        // The baseline is the top offset plus the content height (resolvedHeight), so it does not use
        // the text height.
        return computeTopOffset(contentWidth) + getResolvedHeight();
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        SelectElement select = (SelectElement)element;
        float rowHeight = select.getLineHeight();
        boolean multiple = select.isMultiple();
        StringBuilder indentBuffer = indent(indent);
        StringBuilder b = new StringBuilder(indentBuffer);
        b.append("<").append(element == null ? "anonymous" : element.getTag());
        if(detail > 4) {
            // The printed y is the offset plus the container row's ascent minus this box's
            // baseline offset.
            b.append("> ").append(offset.getX() + horizontalOffset).append(", ").append(offset.getY() + border.ascent - getBaselineOffset(null))
                    .append(" <-").append((int)contentWidth).append("x").append(resolvedHeight).append("->\n");
        }else{
            b.append(">\n");
        }

        int ascent = (int)select.getFont().getAscent(true);
        if(visibleRows==1){
            String value = options.get(selectedIndex);
            // The single-row dump always prints y=0, whatever the centring paint applies.
            int yRow = ascent + (resolvedHeight - ascent) / 2;
            b.append(indentBuffer).append("  <option> \"").append(value).append("\" x=").append(horizontalOffset).append(" y=").append(0).append("\n");
        }else{
            int yRow = 0;
            int optIndex = selectedIndex;
            int nVisible = visibleRows;
            int totalHeight = (int)((options.size() - selectedIndex) * rowHeight);
            if(totalHeight < resolvedHeight){
                int extVisible = (int)((resolvedHeight - totalHeight) / rowHeight);
                int yRest = (resolvedHeight - totalHeight) % (int)rowHeight;
                if(yRest > 0){
                    yRow -= rowHeight - yRest;
                }
                optIndex -= extVisible + (yRest > 0 ? 1 : 0);
                nVisible += extVisible + (yRest > 0 ? 1 : 0);
                optIndex = Math.max(0, optIndex);
            }
            if(visibleRows * rowHeight < resolvedHeight){
                nVisible = Short.MAX_VALUE;
            }

            for(int i=0; i<nVisible; i++){
                if(optIndex + i >= options.size()){
                    break;
                }
                OptionElement opt = select.getOption(optIndex + i);
                if(opt == null) {
                    continue;
                }

                String value = options.get(optIndex + i);
                b.append(indentBuffer).append("  <option> \"").append(value).append("\" x=").append(horizontalOffset).append(" y=").append(yRow);
                yRow += rowHeight;
                if(multiple || selectedIndex == optIndex + i) {
                    RgbaColor bgColor = opt.getStyle().getColor("background-color", null);
                    if(bgColor != null){
                        b.append("  SELECTED");
                    }
                }
                b.append("\n");
            }

        }
        return b;
    }

    @Override
    public void setOffsetX(float x) {
        this.horizontalOffset = x;
    }

    @Override
    public void setContainer(RowBox row) {
        this.border = row;
    }

    @Override
    public char getFillChar() {
        return ' ';
    }
}
