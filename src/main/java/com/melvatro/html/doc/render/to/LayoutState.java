/*
 * Holds the mutable state shared by one layout or paint pass: a stack of frame widths, a stack of
 * box offsets whose sum is kept in currentBox, and a list of Placement entries, each marking a
 * vertical position tied to a render box. Each addEntry or addBoxEntry call recomputes every
 * entry's position, sorts the list ascending and drops adjacent repeats, so later readers such as
 * lastEntryPosition, isBelowLast and fillPageNumbers can rely on that order. fillPageNumbers turns
 * the boxes stored by putNamedLayout into page numbers by counting the entries above each box.
 * Many hooks are empty or return constants. A static word set, loaded once from the classpath
 * resource lang.txt, answers isLanguageWord.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.render.AbsoluteBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.PageBreakRender;
import com.melvatro.html.doc.render.RowBox;
import com.melvatro.html.doc.render.TextRenderBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.ProgressTracker;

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

public class LayoutState {
    public MELVATRO melvatro;
    public Constants.LogLevel mode;

    /**
     * Width returned by currentWidth when widthStack is empty; set by the constructor and by
     * resetWidths.
     */
    protected float baseWidth;

    /**
     * Set separately from the width stack; reduceAvailableWidth subtracts from it with no lower
     * bound, so it can go negative.
     */
    protected float availableWidth;

    protected float maxHeight;
    
    protected BaseRenderer renderer;

    public boolean inlineFlag;

    public boolean floatFlag;
    
    protected float spacing;
    
    protected float minSpacing;

    protected float rawHeight;
    
    protected float pageFlow;

    public int depth;

    /**
     * The top of this stack is currentWidth(); the constructor pushes the initial base width, so a
     * new state starts with one element.
     */
    public Stack<Float> widthStack = new Stack<Float>();

    /**
     * Offsets pushed by pushBox; currentBox adds each one and popBox subtracts it again, so the
     * two stay in step.
     */
    public Stack<FloatPoint> boxStack = new Stack<FloatPoint>();

    public float currentX;

    /**
     * Running total of the pushed offsets; null until first needed, then created at (0,
     * -lineOffset).
     */
    protected FloatPoint currentBox;

    public float lineOffset;
    
    public float lineSpacing = 1.35f;

    
    public float scale;
    
    public boolean cannotStretch;

    public int nodeIndex;
    
    public boolean atStart;
    
    public boolean suppressed;

    public HashMap<String, BaseRenderBox> namedLayouts;

    /**
     * Kept in ascending position order by sortAndMerge; several readers below depend on that
     * order.
     */
    public ArrayList<Placement> entries = new ArrayList<Placement>();

    public Placement lastEntry;
    
    public ArrayList<RowBox> pendingItems;
    
    protected boolean active;
    
    public ProgressTracker helper;
    /**
     * Counter behind nextIndex and resetSequence.
     */
    private int sequence;

    protected float pageHeight;
    
    public HashMap<RenderBox2, AbsoluteBox> renderedBoxes;

    protected boolean overflowed;
    
    /**
     * Orders entries by the difference of their positions; if either position throws IOException
     * the pair counts as equal.
     */
    public Comparator<Placement> entryOrder = new Comparator<Placement>() {
        @Override
        public int compare(Placement o1, Placement o2) {
            try {
                return o1.getPosition()-o2.getPosition();
            } catch (IOException e) {
                return 0;
            }
        }
        };
    private boolean visible;

    protected boolean complete;
    
	protected float rawWidth;
	
	/**
	 * Filled once by the static block below, in lower case, and read only through isLanguageWord.
	 */
	private static Set<String> languageWords;
    
	// loads the lower-cased lines of lang.txt
	static {
		languageWords = new HashSet<String>();
		// The bytes are gathered in 1024-byte chunks until read returns -1, then decoded with the
		// platform default charset and split on newline; trim drops any carriage return left by
		// CRLF line ends.
		try {
			
			InputStream inputStream = LayoutState.class.getResourceAsStream("lang.txt");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			
			while (true) {
				int length = inputStream.read(buf);
				if(length == -1) {
					break;
				}
				
				bos.write(buf, 0, length);
			}

			inputStream.close();
			
			String[] words = new String(bos.toByteArray()).split("\n");
			for (String string : words) {
				languageWords.add(string.trim().toLowerCase());
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}
	

    /**
     * The delegate always sets active to true, so the flag passed in must be assigned after it.
     */
    public LayoutState(MELVATRO melvatro, BaseRenderer renderer, float baseWidth, float availableWidth, boolean active) {
    	this(melvatro, renderer, baseWidth, availableWidth, 1);
    	this.active = active;
    }

    public LayoutState(MELVATRO melvatro, BaseRenderer renderer, float baseWidth,float availableWidth) {
        this(melvatro, renderer, baseWidth, availableWidth, 1);
        active = true;
    }

    /**
     * The size check always passes, because the field initializer leaves widthStack empty before
     * this body runs; baseWidth is therefore always set, and then the same value is pushed as the
     * first frame width.
     */
    public LayoutState(MELVATRO melvatro, BaseRenderer renderer, float baseWidth,float availableWidth, int depth) {
        if ( widthStack.size() == 0 ) this.baseWidth = baseWidth;
        this.renderer = renderer;
        cannotStretch = true;
        widthStack.push(baseWidth);
        this.availableWidth = availableWidth;
        this.depth = depth;
        this.active = true;
        this.melvatro = melvatro;
    }
    
    /**
     * Test for termination.
     */
    public void checkTermination() throws IOException {
        if(melvatro != null) {
            melvatro.testTermination();
        }
    }

	/**
	 * The levels nest: STRICT makes isStrictMode, isPedantic and isNormalMode all true; PEDANTIC
	 * makes the last two true; NORMAL only the last.
	 */
	public boolean isNormalMode() {
		return mode == Constants.LogLevel.NORMAL || isPedantic();
	}
	
	public boolean isPedantic() {
		return mode == Constants.LogLevel.PEDANTIC || isStrictMode();
	}
	
	public boolean isStrictMode() {
		return mode == Constants.LogLevel.STRICT;
	}

    /**
     * The first call, while the map is still null, creates the map and returns null without a
     * lookup; after that, a box with no stored state also yields null.
     */
    public AbsoluteBox getBoxState(RenderBox2 box) {
        if ( renderedBoxes == null ) {
            renderedBoxes = new HashMap<RenderBox2, AbsoluteBox>();
            return null;
        }
        return renderedBoxes.get(box);
    }

    public void putBoxState(RenderBox2 box, AbsoluteBox state) {
        if ( renderedBoxes == null ) renderedBoxes = new HashMap<RenderBox2, AbsoluteBox>();
        renderedBoxes.put(box, state);
    }

    public void setAvailableWidth(float space) {
        availableWidth = space;
    }
    
    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setBaseline(float baseLine) {
    }

    /**
     * Removes every entry whose position is at least level; positions come from each entry's
     * cache, which is not invalidated here.
     */
    public void removeEntriesFrom(int level) throws IOException {
        if ( entries == null ) return;
        for(Iterator<Placement> i = entries.iterator(); i.hasNext(); ) {
            Placement entry = i.next();
            if ( entry.getPosition() >= level ) {
                i.remove();
            }
        }
    }

    /**
     * A null entry is ignored; the list is re-sorted but zero positions are kept.
     */
    public void addEntry(Placement e) throws IOException {
        if ( e == null ) return;
        if ( entries == null ) entries = new ArrayList<Placement>();
        entries.add(e);
        sortAndMerge(false);
    }

    /**
     * Returns true at the first match whose cached position equals the query's cached position
     * (offsets are not part of that test); a match whose position throws is skipped.
     */
    public boolean containsEntry(Placement entry) {
        if ( entries == null ) return false;
        for (Iterator<Placement> iterator = entries.iterator(); iterator.hasNext();) {
            Placement p = iterator.next();
            // A match is the same box, or any text box that shares the queried box's parent.
            // Matched entries have their cached position recomputed as a side effect.
            if ( entry.box == p.box || (p.box instanceof TextRenderBox && p.box.getParent() == entry.box.getParent()) ) {
            	p.invalidate();
            	try {
            	    p.getPosition();
            	    entry.getPosition();
            	} catch (IOException e) {
            	    continue;
            	}
                if ( entry.cachedPosition == p.cachedPosition ) return true;
            }
        }
        return false;
    }

    /**
     * The new Placement has offset 0; filterZero decides whether zero-position entries are dropped
     * during the re-sort.
     */
    public void addBoxEntry(RenderBox2 box, boolean isEnd, boolean filterZero) throws IOException {
        if ( entries == null ) {
            entries = new ArrayList<Placement>();
        }
        entries.add(new Placement(box, isEnd));
        sortAndMerge(filterZero);
    }

    /**
     * Every cache is invalidated and refilled first, so the sort uses current box positions
     * instead of stale ones.
     */
    public void sortAndMerge(boolean filterZeros) throws IOException {
        if ( entries == null ) {
            entries = new ArrayList<Placement>();
        }
        // recompute the cached positions before sorting
        for (Iterator<Placement> i = entries.iterator(); i.hasNext(); ) {
            Placement e = i.next();
            e.invalidate();
            e.getPosition();
        }
        Collections.sort(entries, entryOrder);
        
        // Clearing last after a removal means only alternate repeats go: three adjacent identical
        // entries A, A, A become A, A, since the third is compared against nothing.
        Placement last = null;
        for (Iterator<Placement> i = entries.iterator(); i.hasNext(); ) {
            Placement entry = i.next();
            if ( filterZeros && entry.getPosition() == 0) {
                i.remove();
                last = null;
            } else if ( last != null && last.box == entry.box && last.isEnd == entry.isEnd && last.offset == entry.offset && last.box.getParent() != null) {
                i.remove();
                last = null;
            } else
                last = entry;
        }
    }

    /**
     * Uses cached positions without invalidating them. Entries at 300 and 300 where the second is
     * an ordinary box lose the second; if the second is a page break for a different box, both
     * stay.
     */
    public void removeDuplicateEntries() throws IOException {
        // remove entries at the same position as the previous one, unless they are another page break
        if ( entries != null ) {
            Placement last = null;
            for (Iterator<Placement> i = entries.iterator(); i.hasNext();) {
                Placement entry = (Placement)i.next();
                if ( last != null && last.getPosition() == entry.getPosition() && (!(entry.box instanceof PageBreakRender) || entry.box == last.box) ) {
                    i.remove();
                    last = null;
                } else {
                    last = entry;
                }
            }
        }
    }

    /**
     * Returns 0 for an empty list; the last entry is the highest only because the list is kept
     * sorted.
     */
    public int lastEntryPosition() throws IOException {
        if ( entries == null || entries.size() == 0 ) return 0;
        Placement lastEntry2 = entries.get(entries.size()-1);
        return lastEntry2.getPosition();
    }

    public int entryCount() {
        if ( entries == null ) return 0;
        return entries.size();
    }

    public int size() {
        return entryCount();
    }

    /**
     * Both stacks are replaced with empty ones, so currentWidth falls back to baseWidth until a
     * width is pushed; lineOffset is kept here and zeroed only by initState.
     */
    public void resetState() {
        widthStack = new Stack<Float>();
        boxStack = new Stack<FloatPoint>();
        currentBox = null;
        currentX = 0;
        lastEntry = null;
        atStart = true;
        inlineFlag = false;
        floatFlag = false;
    }

    public void initState() {
        resetState();
        lineOffset = 0;
    }

    public void pushWidth(float frameWidth) {
        widthStack.push(Float.valueOf(frameWidth));
    }

    /**
     * Popping an empty stack is ignored, so extra pops are harmless.
     */
    public void popWidth() {
        if ( !widthStack.empty() ) widthStack.pop();
    }

    public float currentWidth() {
        if(widthStack.size() == 0) {
        	return baseWidth;
        }
        return widthStack.peek().floatValue();
    }

    public float getBaseWidth() {
		return baseWidth;
	}
    
    /**
     * Leaves exactly one width, the new base width, on the stack.
     */
    public void resetWidths(float baseWidth, float availableWidth) {
        this.baseWidth = baseWidth;
        this.availableWidth = availableWidth;
        widthStack.clear();
        pushWidth(baseWidth);
    }


    public float getAvailableWidth() {
		return availableWidth;
	}

	public void reduceAvailableWidth(float width){
		availableWidth -= width;
	}

    /**
     * A null offset is pushed as (0, 0) so the matching popBox still has something to subtract;
     * the first push creates currentBox from the current lineOffset.
     */
    public void pushBox(FloatPoint p) {
        if ( p == null ) p = new FloatPoint(0, 0);
        boxStack.push(p);
        if ( currentBox == null ) currentBox = new FloatPoint(0,-lineOffset);
        currentBox.add(p);
    }

    public int boxDepth() {
        return boxStack.size();
    }

    /**
     * With an empty stack this prints a message and returns, leaving currentBox untouched.
     */
    public void popBox() {
        if ( boxStack.size() == 0 ) {
            System.out.println("STACK!");
            return;
        }
        FloatPoint p = boxStack.pop();
        if ( currentBox != null ) currentBox.subtract(p);
    }

    /**
     * A completed state keeps its box; otherwise the next pushBox or getPosition rebuilds it from
     * lineOffset.
     */
    public void resetCurrentBox() {
        if ( !isComplete() ) currentBox = null;
    }
    
    public FloatPoint peekBox() {
        if ( boxStack.size() == 0 ) return null;
        return boxStack.peek();
    }

    public FloatPoint newOffsetBox() {
        return new FloatPoint(0,-lineOffset);
    }

    /**
     * With no current box and an incomplete state the top offset is -lineOffset, so the result is
     * 0; once complete the top offset is 0 and the result is lineOffset.
     */
    public float getCurrentY() {
        return getTopOffset() + lineOffset;
    }

    public float getLineOffset() {
        return lineOffset;
    }

    public float getTopOffset() {
        return isComplete() ? 0 : (currentBox == null ? -lineOffset : currentBox.getY());
    }

    /**
     * Compares lineOffset with the second-to-last entry, using its cached position; with fewer
     * than two entries the answer is always true.
     */
    public boolean isBelowLast() throws IOException {
        if ( entries == null || entries.size() < 2 ) return true;
        Placement lastPlacement = entries.get(entries.size()-2);
        float lastY = lastPlacement.getPosition();
        return getLineOffset() >= lastY;
    }

    @Override
    public String toString() {
        // The "h:" label prints the available width.
        return "w: "+currentWidth()+", h: "+getAvailableWidth()+", stack: "
                    +boxStack + ", " + (cannotStretch ? "cannot stretch " : "stretchable ")
                    + (entries != null ? entries : "");
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    public AffineTransform getTransform() {
        return null;
    }
    
    public void setTransform(AffineTransform newTransform) {
    }

    public boolean isActive(){
    	return active;
    }
    
    public boolean hasPendingBreak() {
        return false;
    }

    public boolean isSplittable() {
        return false;
    }

    public boolean isFixed() {
        return false;
    }
    
    public boolean isStretchable() {
        return true;
    }

    public void setSuppressed(boolean b) {
        this.suppressed = b;
    }

    /** Headings keep their boxes by destination name and get their destinations, for the TOC rows that link to them. */
    public boolean hasDestination() {
        return true;
    }

    /**
     * A later box under the same destination name replaces the earlier one.
     */
    public void putNamedLayout(BaseRenderBox box, String destName) {
        if ( namedLayouts == null ) {
            namedLayouts = new HashMap<String, BaseRenderBox>(); 
        }
        namedLayouts.put(destName, box);
    }

    /**
     * Each stored box must be a RenderBox for the cast; with no entries every name gets page "1".
     */
    public void fillPageNumbers(Map<String, String> pageNumbers) throws IOException {
        if ( namedLayouts != null ) {
            for (String destName : namedLayouts.keySet()) {
                RenderBox box  = (RenderBox) namedLayouts.get(destName);
                int boxY = box.getAbsoluteY();
                int pageNo = 1;
                if ( entries != null ) {
                    // The page number is 1 plus the count of leading entries at or above the box's
                    // boxY. With entries at 300 and 600 and a box at 450, that gives page 2. The
                    // early break relies on entries being sorted.
                    for (Placement p : entries) {
                    	// Each entry's cache is cleared so the comparison uses the box's current
                    	// position.
                    	p.invalidate();
                        if ( p.getPosition() <= boxY ) {
                            pageNo++;
                        } else {
                            break;
                        }
                    }
                }
                pageNumbers.put(destName, ""+pageNo);
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }
    
    public void setVisible(boolean b) {
        this.visible = b;
    }

    public void addPendingItem(RowBox row) {
        if ( pendingItems == null ) {
            pendingItems = new ArrayList<RowBox>();
        }
        pendingItems.add(row);
    }

    public boolean isComplete() {
        return complete;
    }

    public void setLabel(String label) {
    }

    /**
     * Adds 0.5 and truncates, which rounds positive values: 12.4 gives 12, 12.5 gives 13; -0.7
     * becomes -0.2 and truncates to 0.
     */
    public float getRoundedHeight() {
        return (int)(rawWidth + 0.5);
    }

    /**
     * Null is never a word; the text is trimmed and lower-cased like the stored lines, so " The "
     * matches a stored "the".
     */
    public static boolean isLanguageWord(String txt) {
    	if(txt == null) {
    		return false;
    	}
    	
    	return languageWords.contains(txt.trim().toLowerCase());
    }

	public boolean isInArtifact() {
		return false;
	}
	
	/**
	 * Post-increment returns 0, 1, 2 and so on; resetSequence starts the count again at 0.
	 */
	public int nextIndex() {
		return sequence++;
	}
	
	public void resetSequence() {
		sequence = 0;
	}

	public float getPageHeight() {
		return pageHeight;
	}
	
	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}

	public boolean isOverflowed() {
		return overflowed;
	}

	public void setOverflowed(boolean overflowed) {
		this.overflowed = overflowed;
	}
	
	/**
	 * Ignores yPos and returns one more than the entry count: with 3 entries, 4.
	 */
	protected int nextEntryPosition(int yPos) {
		return entryCount() + 1;
	}    	
	
	public void onFinish() throws IOException {
	}
	
	public void onRelease() {
	}
	
	public void onPosition(int yPos) throws IOException {
	}

	public void onSplit() {
	}

	public boolean isInline() {
		return false;
	}
	
	public static class Marker {
		LayoutState.Placement entry;
		int index;
	
		public Marker(Placement entry, int index) {
			this.entry = entry;
			this.index = index;
		}
	}
	
    /**
     * A vertical position tied to a render box, taken at the box's start or end, with an offset
     * added after caching.
     */
    public static class Placement implements Comparable<Placement> {
        /**
         * Zero means the position has not been computed yet.
         */
        public int cachedPosition;
		public RenderBox2 box;
		public boolean isEnd;
		public int offset;
		public boolean wrapped;
		public boolean forced;
		public PageSize pageSize;
		public Length bounds;
		public int sequence;
	
		public Placement(RenderBox2 box, boolean isEnd) {
			this.box = box;
			this.isEnd = isEnd;
		}

        public Placement(RenderBox2 box, boolean isEnd, int offset) {
            this.box = box;
        	this.isEnd = isEnd;
    		this.offset = offset;
    	}
        
        /**
         * Walks upward from this entry's box, following border in preference to the parent at each
         * step, and reports whether the given box is on that chain.
         */
        public boolean containsBox(RenderBox boxer) {
        	if(boxer == box) {
        		return true;
        	}
        	RenderBox2 parent = box.border != null ? box.border : box.getParent();
        	while(parent != null) {
        		if(boxer == parent) {
        			return true;
        		}
        		parent = parent.border != null ? parent.border : parent.getParent();
        	}
        	return false;
        	
        }
    	
		// the position is cached until invalidate() is called; start entries add the box's max height
		public int getPosition() throws IOException {
			if ( cachedPosition == 0 ) {
				// Example: absolute Y 500 and top offset 20 give 480; a start entry adds an outer
				// height of 100 to make 580, while an end entry stays at 480. A negative result,
				// or 0 on an end entry, becomes 0, and because 0 also means "not cached" such
				// entries are recomputed on every call.
				int ret = box.getAbsoluteY() - box.getTopOffset();
				if ( ret > 0 || (ret==0 && !isEnd)) {
					if ( !isEnd ) ret += box.getOuterHeight();
				} else {
					ret = 0;
				}
				cachedPosition = ret;
			}
			return cachedPosition + offset;
		}
	
		public void invalidate() {
			cachedPosition = 0;
		}
	
		@Override
		public String toString() {
			// Clearing the cache makes the printed value the box's current position; IOException
			// prints an empty string.
			cachedPosition = 0;
			try {
                return ""+getPosition();
            } catch (IOException e) {
                return "";
            }
		}
		
		@Override
		public boolean equals(Object o) {
			// Boxes are compared by identity; two entries with the same box, end flag and offset
			// are equal even if their positions differ.
			if ( o instanceof Placement && (box == ((Placement)o).box && isEnd == ((Placement)o).isEnd && offset == ((Placement)o).offset ) ) {
				return true;
			}
			return false;
		}
	
        @Override
        public int compareTo(Placement obj) {
            try {
                // Same ordering as entryOrder, including treating IOException as equal.
                return getPosition() - obj.getPosition();
            } catch (IOException e) {
                return 0;
            }
        }
    }
	
	public enum StructureType {
	    Artifact,
	    P,
	    Table,
	    THead,
	    TBody,
	    TFoot,
	    TR,
	    TH,
	    TD,
	    H,
	    H1,H2,H3,H4,H5,H6,
	    L,
	    LI,
	    Lbl,
	    LBody,
	    Figure,
	    Formula,
	    Span,
	    Quote,
	    Note,
	    Reference,
	    BibEntry,
	    Code,
	    Link,
	    Annot,
	    Sect,
	    Div,
	    BlockQuote,
	    Caption,
	    TOC,
	    TOCI,
	    Index,
	    NonStruct,
	    Private,
	    Layout,
	    Pagination,
	    Page,
	    Document,
	    Part,
	    Art,
	}

    /** The running sum of the pushed box offsets: the current position of the box being laid out or painted. */
    public FloatPoint getPosition() {
        // Returns the live currentBox rather than a copy, so changes made by the caller alter this
        // state.
        if ( currentBox == null ) currentBox = newOffsetBox();
        return currentBox;
    }

    /** Layout-pass state the block container (BaseRenderBox) sets and reads. */
    public boolean fitWidth, fitHeight;
    protected float lineSpace;
    protected boolean marginCollapsed, pageFilled;

    public void setLineSpace(float space) { lineSpace = space; }

    public void markMarginCollapsed() { marginCollapsed = true; }

    public boolean isPageFill() { return pageFilled; }

    public void setPageFilled(boolean filled) { pageFilled = filled; }

    /** Opens a page-break search in a box (RenderBox2.renderRange); the state keeps nothing for it. */
    public void beginBlock() {
    }

    /** A rounded inline-block height was set (read by getRoundedHeight). */
    public boolean hasBaseline() { return rawWidth > 0; }
}
