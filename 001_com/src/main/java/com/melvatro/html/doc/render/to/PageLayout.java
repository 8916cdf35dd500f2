/*
 * Holds the mutable state of one layout pass over a page area, together with the page-break items
 * found during that pass. Widths are kept on a stack whose top is the width available now.
 * Positions are kept on a second stack, and their running sum gives the current offset relative to
 * verticalOffset. Render boxes are wrapped in SortableItem entries keyed by page number, and every
 * add re-keys, sorts and thins that list; fillPageNumbers later reads it to estimate the page of
 * each named box. Several methods are empty or return fixed values, so subclasses can override
 * them.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.PageBreakRender;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RenderContext;
import com.melvatro.html.doc.render.RowBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;
import com.melvatro.util.LayoutMetrics;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class PageLayout {
    public MELVATRO melvatro;
    protected float baseWidth;
    protected float remainingWidth;
    protected float limit;
    protected BaseRenderer renderer;
    public boolean lineBreak;
    public boolean forcedBreak;
    protected float baseOffset;
    protected float spare;
    protected float margin;
    protected float gap;
    public int columns;

    /**
     * Width stack whose top is the width layout may use now; when the stack is empty, currentWidth
     * falls back to baseWidth.
     */
    public Stack<Float> widthStack;
    /**
     * Pushed position offsets, kept so that popPosition can take back exactly what pushPosition
     * added to position.
     */
    public Stack<Point> stack;
    public float cursorX;
    /**
     * Running sum of the pushed offsets, started at (0, -verticalOffset); it stays null until the
     * first push after a reset or clearPosition.
     */
    protected Point position;
    public float verticalOffset;
    public float lineHeightFactor;
    public float scaleFactor;
    public boolean cannotStretch;
    public int pageIndex;
    public boolean active;
    public boolean visible;

    public HashMap<String, BaseRenderBox> namedBoxes;

    /**
     * Page-break items, sorted ascending by key after each normalizeItems; null until the first
     * add.
     */
    public ArrayList<SortableItem> items;
    public SortableItem currentItem;
    public ArrayList<RowBox> rowBoxes;
    protected boolean enabled;
    public LayoutMetrics metrics;
    private int counter;
    protected float minWidth;
    public HashMap<RenderBox2, RenderContext> contexts;
    protected boolean preserved;

    private static Set<String> reservedWords = new HashSet<String>();

    /**
     * Orders items ascending by key; a key is recomputed from its box when its cache has been
     * cleared.
     */
    public Comparator<SortableItem> comparator = new Comparator<PageLayout.SortableItem>() {
        @Override
        public int compare(SortableItem a, SortableItem b) {
            return a.getKey() - b.getKey();
        }
    };
    private boolean stretchLocked;
    protected boolean frozen;
    protected float exactHeight;

    /**
     * Same as the four-argument form with one column, except that it then overrides the enabled
     * flag.
     */
    public PageLayout(MELVATRO melvatro, BaseRenderer renderer, float w, float h, boolean enabled) {
        this(melvatro, renderer, w, h, 1);
        this.enabled = enabled;
    }

    public PageLayout(MELVATRO melvatro, BaseRenderer renderer, float w, float h) {
        this(melvatro, renderer, w, h, 1);
        this.enabled = true;
    }

    /**
     * The height argument is stored in remainingWidth, which toString reports as "h". The width
     * becomes both baseWidth and the only entry of the width stack.
     */
    public PageLayout(MELVATRO melvatro, BaseRenderer renderer, float width, float height, int columns) {
        lineHeightFactor = 1.35f;
        widthStack = new Stack<Float>();
        stack = new Stack<Point>();

        if (widthStack.size() == 0) {
            this.baseWidth = width;
        }
        this.renderer = renderer;
        this.cannotStretch = true;
        widthStack.push(width);
        remainingWidth = height;
        this.columns = columns;
        this.enabled = true;
        this.melvatro = melvatro;
    }

    public void checkTermination() throws IOException {
        if (melvatro != null) {
            melvatro.testTermination();
        }
    }

    /**
     * Creates the map on first use; a lookup gives null until putContext has stored a context for
     * that box.
     */
    public RenderContext getContext(RenderBox2 box) {
        if(contexts == null) {
            contexts = new HashMap<RenderBox2, RenderContext>();
            return null;
        }
        return contexts.get(box);
    }

    public void putContext(RenderBox2 box, RenderContext c) {
        if(contexts == null) {
            contexts = new HashMap<RenderBox2, RenderContext>();
        }
        contexts.put(box, c);
    }

    public void setRemainingWidth(float adjusted) {
        this.remainingWidth = adjusted;
    }

    public void setLimit(float adjusted) {
        this.limit = adjusted;
    }

    /**
     * Hook left empty here, as are onStart, onFinish, beforeLayout, afterLayout, onItem, onEnd and
     * setLabel; subclasses can override them.
     */
    public void onResize(float offset) {
    }

    /**
     * Drops every item whose key is at least from, so keys 2, 5 and 8 with from 5 leave only 2;
     * the remaining items keep their order.
     */
    public void removeItemsFrom(int from) {
        if (items == null) {
            return;
        }
        for (Iterator<SortableItem> i = items.iterator(); i.hasNext();) {
            if (i.next().getKey() >= from) {
                i.remove();
            }
        }
    }

    /**
     * A null item is ignored; otherwise the list is re-keyed, sorted and thinned after the add, so
     * callers always see it normalized.
     */
    public void addItem(SortableItem item) {
        if (item == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList<SortableItem>();
        }
        items.add(item);
        normalizeItems(false);
    }

    /**
     * Returns false if no item was ever added, since items is then still null.
     */
    public boolean containsItem(SortableItem item) {
        if (items == null) {
            return false;
        }
        // Matches by box identity and current key rather than by equals, so fromParent and offset
        // count only through their effect on the key.
        for (SortableItem si : items) {
            if (item.box == si.box && item.getKey() == si.getKey()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The force flag is passed on as skipZero, so with force set any item whose key is zero is
     * dropped, including the new one.
     */
    public void addItem(RenderBox2 box, boolean fromParent, boolean force) {
        if (items == null) {
            items = new ArrayList<SortableItem>();
        }
        items.add(new SortableItem(box, fromParent));
        normalizeItems(force);
    }

    /**
     * Clears every cached key first so that keys follow the boxes' current page numbers, then
     * sorts the list and walks it.
     */
    public void normalizeItems(boolean skipZero) {
        if (items == null) {
            items = new ArrayList<SortableItem>();
        }
        for (SortableItem item : items) {
            item.invalidate();
        }
        Collections.sort(items, comparator);
        SortableItem last = null;
        for (Iterator<SortableItem> i = items.iterator(); i.hasNext();) {
            SortableItem si = i.next();
            if (skipZero && si.getKey() == 0) {
                i.remove();
                last = null;
            } else {
                // After sorting, neighbours that share box, fromParent and offset are duplicates;
                // the later one is removed, but only when the box has a parent.
                if (last != null && last.box == si.box
                        && last.fromParent == si.fromParent
                        && last.offset == si.offset
                        && last.box.getParent() != null) {
                    i.remove();
                    last = null;
                } else {
                    last = si;
                }
            }
        }
    }

    /**
     * Expects a list sorted by key; among adjacent items with equal keys the first stays and the
     * later one goes, so keys 3, 3, 4 become 3, 4.
     */
    public void removeRedundantItems() {
        if (items == null) {
            return;
        }
        SortableItem last = null;
        for (Iterator<SortableItem> i = items.iterator(); i.hasNext();) {
            SortableItem si = i.next();
            if (last != null && last.getKey() == si.getKey()) {
                // a page break of another box on the same key is kept
                if ((si.box instanceof PageBreakRender)
                        && (si.box != last.box)) {
                    last = si;
                } else {
                    i.remove();
                    last = null;
                }
            } else {
                last = si;
            }
        }
    }

    /**
     * Returns zero when there are no items; because the list is kept sorted, this is the largest
     * key.
     */
    public int lastItemKey() {
        if (items == null || items.size() == 0) {
            return 0;
        }
        return items.get(items.size() - 1).getKey();
    }

    public int itemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public int countItems() {
        return itemCount();
    }

    /**
     * The fresh empty stacks make currentWidth fall back to baseWidth and make the next
     * pushPosition start again from (0, -verticalOffset); verticalOffset and items are kept.
     */
    public void reset() {
        widthStack = new Stack<Float>();
        stack = new Stack<Point>();
        position = null;
        cursorX = 0;
        currentItem = null;
        active = true;
        lineBreak = false;
        forcedBreak = false;
    }

    /**
     * Unlike reset, this also returns the vertical offset to zero.
     */
    public void clearState() {
        reset();
        verticalOffset = 0;
    }

    public void pushWidth(float width) {
        widthStack.push(width);
    }

    public void popWidth() {
        if (!widthStack.empty()) {
            widthStack.pop();
        }
    }

    public float currentWidth() {
        return widthStack.size() == 0 ? baseWidth : widthStack.peek().floatValue();
    }

    /**
     * Leaves the stack holding only the new base width and discards any nested widths.
     */
    public void setBaseWidth(float baseWidth) {
        this.baseWidth = baseWidth;
        widthStack.clear();
        pushWidth(baseWidth);
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    public float getRemainingWidth() {
        return remainingWidth;
    }

    public void reduceRemainingWidth(float dw) {
        remainingWidth -= dw;
    }

    /**
     * A null point is pushed as (0, 0) so that every push still pairs with one pop. For example,
     * with verticalOffset 100, pushing (10, 20) and then (5, 5) gives position (15, -75).
     */
    public void pushPosition(Point p) {
        if (p == null) {
            p = new Point(0, 0);
        }
        stack.push(p);
        if (position == null) {
            position = new Point(0, -verticalOffset);
        }
        position.add(p);
    }

    public int stackSize() {
        return stack.size();
    }

    /**
     * On underflow this prints a message instead of throwing. Otherwise the popped point is taken
     * off position, so popping (5, 5) in the example above leaves (10, -80).
     */
    public void popPosition() {
        if (stack.size() == 0) {
            System.out.println("STACK!");
        } else {
            Point p = stack.pop();
            if (position != null) {
                position.subtract(p);
            }
        }
    }

    /**
     * While the layout is frozen, the accumulated position is kept.
     */
    public void clearPosition() {
        if (!isFrozen()) {
            position = null;
        }
    }

    public Point peekPosition() {
        if (stack.size() == 0) {
            return null;
        }
        return stack.peek();
    }

    public Point offsetPoint() {
        return new Point(0, -verticalOffset);
    }

    /**
     * Adds verticalOffset back, so with no position the result is 0, and with a position y of -75
     * and an offset of 100 it is 25.
     */
    public float getAbsoluteY() {
        return getCurrentOffset() + verticalOffset;
    }

    public float getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * A frozen layout reports 0; with no pushed position the result is -verticalOffset, otherwise
     * it is the accumulated y.
     */
    public float getCurrentOffset() {
        return isFrozen() ? 0 : position == null ? -verticalOffset : position.getY();
    }

    /**
     * Returns true when there are fewer than two items; otherwise the vertical offset is compared
     * with the key of the second-to-last item.
     */
    public boolean isAtOrAfterPrevious() {
        if (items == null || items.size() < 2) {
            return true;
        }
        float prevOffset = items.get(items.size() - 2).getKey();
        return getVerticalOffset() >= prevOffset;
    }

    @Override
    public String toString() {
        return "w: " + currentWidth() + ", h: " + getRemainingWidth() + ", stack: " + stack + ", " + (cannotStretch ? "cannot stretch " : "stretchable ") + (items != null ? items : "");
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * Returns null here, meaning no transform; setTransform ignores its argument.
     */
    public AffineTransform getTransform() {
        return null;
    }

    public void setTransform(AffineTransform getTransform) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gives fixed answers at this level: not floating, not inline, not block, and splittable.
     */
    public boolean isFloating() {
        return false;
    }

    public boolean isInline() {
        return false;
    }

    public boolean isBlock() {
        return false;
    }

    public boolean isSplittable() {
        return true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * A later box registered under the same name replaces the earlier one.
     */
    public void putNamed(BaseRenderBox render, String name) {
        if (namedBoxes == null) {
            namedBoxes = new HashMap<String, BaseRenderBox>();
        }
        namedBoxes.put(name, render);
    }

    public void fillPageNumbers(Map<String, String> values) {
        if (namedBoxes == null) {
            return;
        }
        // With item keys 2, 4 and 7 and a box on page 5, the loop counts 2 and 4 and stores "3".
        // It stops at the first key that is not below the page number, which relies on the list
        // being sorted.
        for (String name : namedBoxes.keySet()) {
            RenderBox r = namedBoxes.get(name);
            int pi = r.getPageNumber();
            int guessedPageNumber = 1;
            if (items != null) {
                // one page per item key below the box's page number
                for (Iterator<SortableItem> i = items.iterator(); i.hasNext() && i.next().getKey() < pi; guessedPageNumber++) {
                    ;
                }
            }
            values.put(name, guessedPageNumber + "");
        }
    }

    public void beforeLayout() throws IOException {
    }

    public boolean isStretchLocked() {
        return stretchLocked;
    }

    public void setStretchLocked(boolean stretchLocked) {
        this.stretchLocked = stretchLocked;
    }

    public void addRowBox(RowBox rb) {
        if (rowBoxes == null) {
            rowBoxes = new ArrayList<RowBox>();
        }
        rowBoxes.add(rb);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setLabel(String label) {
    }

    /**
     * @return the exact height rounded to the nearest whole number
     */
    public float roundedHeight() {
        // Adds 0.5 and then truncates toward zero, so 12.5 gives 13 and 12.49 gives 12; the result
        // is returned as a float.
        return (int) (exactHeight + 0.5d);
    }

    /**
     * The lookup is trimmed and case-insensitive, matching how the static block stored the words;
     * null is never reserved.
     */
    public static boolean isReservedWord(String name) {
        if (name == null) {
            return false;
        }
        return reservedWords.contains(name.trim().toLowerCase());
    }

    public void afterLayout() {
    }

    public void onItem(int k) throws IOException {
    }

    /**
     * The offset argument is not used; the result is one past the current item count.
     */
    protected int nextIndex(int offset) {
        return itemCount() + 1;
    }

    public void onEnd() {
    }

    /**
     * Wraps a render box as a page-break item whose sort key comes from the box's page numbers
     * plus a fixed offset.
     */
    public static class SortableItem implements Comparable<SortableItem> {

        public int cachedKey;
        public RenderBox2 box;
        public boolean fromParent;
        public int offset;
        public boolean pending;
        public boolean marked;
        public PageSize pageSize;
        public Length length;
        public int priority;

        public SortableItem(RenderBox2 box, boolean fromParent) {
            this.box = box;
            this.fromParent = fromParent;
        }

        public SortableItem(RenderBox2 box, boolean fromParent, int offset) {
            this.box = box;
            this.fromParent = fromParent;
            this.offset = offset;
        }

        /**
         * Walks upward from this item's box, taking the border box at each step when there is one
         * and the parent otherwise. Returns true if box2 is the box itself or any box on that
         * chain.
         */
        public boolean isAncestorOf(RenderBox box2) {
            if (box2 == box) {
                return true;
            }
            for (RenderBox2 parent = (box.border != null) ? box.border : box.getParent(); parent != null; parent = (parent.border != null) ? parent.border : parent.getParent()) {
                if (box2 == parent) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A cachedKey of 0 means the key has not been computed yet. For example, page number 5,
         * page offset 2, page span 1 and fromParent false give 3 + 1 = 4, which is cached, so with
         * offset 2 the key is 6. A fromParent item whose difference is 0 or less caches nothing
         * and reports only its offset, recomputing on every call.
         */
        public int getKey() {
            if (cachedKey == 0) {
                // the key is cached only once it is positive, or zero for items not taken from the parent
                int key = box.getPageNumber() - box.getPageOffset();
                if (key > 0 || (key == 0 && !fromParent)) {
                    if (!fromParent) {
                        key += box.getPageSpan();
                    }
                    cachedKey = key;
                }
            }
            return cachedKey + offset;
        }

        /**
         * Forces the next getKey call to read the box's page numbers again.
         */
        public void invalidate() {
            cachedKey = 0;
        }

        @Override
        public String toString() {
            // Clearing the cache makes the printed key current, and it also refreshes the stored
            // key as a side effect.
            cachedKey = 0;
            return "" + getKey();
        }

        /**
         * Equality compares box identity, fromParent and offset; the key is not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof SortableItem) {
                if (box == ((SortableItem) o).box && fromParent == ((SortableItem) o).fromParent && offset == ((SortableItem) o).offset) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int compareTo(SortableItem o) {
            // Uses the same ascending key order as the comparator field.
            return getKey() - o.getKey();
        }
    }

    /**
     * Pairs an item with an index; both fields are package-private.
     */
    public static class ItemRef {

        SortableItem item;
        int index;

        public ItemRef(SortableItem item, int index) {
            this.item = item;
            this.index = index;
        }
    }

    static {
        // Runs when the class is first used. It reads the whole lang.txt resource beside this
        // class in 1024-byte chunks, splits it at newlines, and stores each line trimmed and
        // lower-cased. An IOException is printed and leaves the set empty, since reading finishes
        // before any word is added.
        try {
            InputStream is = PageLayout.class.getResourceAsStream("lang.txt");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte []b = new byte[1024];
            int l;
            while ((l = is.read(b)) != -1) {
                os.write(b, 0, l);
            }
            is.close();
            String str = new String(os.toByteArray());
            for (String s : str.split("\n")) {
                reservedWords.add(s.trim().toLowerCase());
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    public enum StructureTag {

        Artifact, P, Table, THead, TBody, TFoot, TR, TH, TD, H, H1, H2, H3, H4, H5, H6, L, LI, Lbl, LBody, Figure, Formula, Span, Quote, Note, Reference, BibEntry, Code, Link, Annot, Sect, Div, BlockQuote, Caption, TOC, TOCI, Index, NonStruct, Private,
        Layout, Pagination, Page, Document, Part, Art;
    }

    /**
     * Never suspended at this level.
     */
    public boolean isSuspended() {
        return false;
    }

    /**
     * Returns the current value and then increments it, so after resetCounter the first call gives
     * 0.
     */
    public int nextCounter() {
        return counter++;
    }

    public void resetCounter() {
        counter = 0;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public boolean isPreserved() {
        return preserved;
    }

    public void setPreserved(boolean preserved) {
        this.preserved = preserved;
    }

}
