/*
 * Converts laid-out document content into an RTF file in two passes chosen by writeHeader: pass 1
 * (writeMode 1) only fills the color and list tables, and pass 2 (writeMode 2) prints the header
 * with the font, color and list tables, then the body. Body output collects in a StringBuilder,
 * which flushBuffer prints to the stream. While inside tables, output goes to a chain of
 * NestedBuffer objects instead. endNestedBlock folds each inner buffer into its parent, and the
 * outermost one into the main buffer. Every source position is multiplied by scale to get twips,
 * and close ends the group opened by the header.
 */
package com.melvatro.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.ImageData;
import com.melvatro.cache.img.ImageData.ImageType;
import com.melvatro.cache.img.MatchResult;
import com.melvatro.cache.img.WmfEncoder;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleDeclaration.TextAlign;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.Spacing;
import com.melvatro.util.StringUtils;

import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes RTF document. Allows for containing tables for use with word
 * processors
 */
public class RtfWriter {

	/**
	 * Page size (written)
	 */
	private PageSize PageSize;

	/**
	 * Page margins (written)
	 */
	private PageMargins margins;

	/**
	 * Width (in twips) of the text area
	 */
	private int textWidth;

	/**
	 * Scale to be applied to all positions, when scaling from source document
	 * size (dpi) to rtf sizes (twips)
	 */
	private double scale;

	/**
	 * Current level of enumeration
	 */
	private int listLevel = -1;

	/**
	 * Current level of indentation
	 */
	private int indentLevel = 0;

	/**
	 * Buffer for storing document contents
	 */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * Buffers current foreground color
	 */
	private RgbColor foregroundColor = null;

	/**
	 * Buffers current background color
	 */
	private RgbColor backgroundColor = null;

	/**
	 * Buffers current font
	 */
	private Font currentFont = null;

	/**
	 * Buffers current font command
	 */
	private String fontCommand = "\\f1";

	/**
	 * Buffers current foreground command
	 */
	private String foregroundCommand = "";


	/**
	 * Both are passed through escapeRtf by their setters and printed in the info group by
	 * writeHeader(2), so they must be set before that call.
	 */
	private String title;
	private String author;

	/**
	 * Holds one red/green/blue entry per registered color; colorIndex maps color.toString() to its
	 * 1-based position, since the printed table starts with an empty default entry.
	 */
	private String colorTable = "";
	private HashMap colorIndex = new HashMap();
	/**
	 * Holds one font entry per distinct family name; fontIndex maps the name to its 1-based
	 * number, used in the \f commands.
	 */
	private String fontTable = "";
	private HashMap fontIndex = new HashMap();

	/**
	 * Both strings grow through writeListTemplate and are printed together by writeHeader(2), only
	 * when listTable is not empty.
	 */
	private String listTable = "";
	private String listOverrideTable = "";

	/**
	 * Left indent in twips for list levels 0 to 8, growing by 360 per level; writeListItem clamps
	 * the level so it always indexes inside these nine entries.
	 */
	private final static int[] indentSteps = {720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600};

	/**
	 * Maps the caller's list id, as a string, to the sequential template id given out during pass
	 * 1; it is created lazily on first use.
	 */
	private HashMap listIdMap;

	private int listTemplateCount = 0;

	/**
	 * Null outside tables; bufferStack holds the enclosing buffers, and beginNestedBuffer and
	 * endNestedBlock push and pop them in pairs.
	 */
	private NestedBuffer currentBuffer;
	private Stack bufferStack = new Stack();

	/**
	 * Is the writer enabled?
	 */
	private boolean enabled = true;

	/**
	 * When true, writeText puts a space before the next text, because RTF treats one space after a
	 * control word as its delimiter and drops it.
	 */
	private boolean needsSpace = true;

	/**
	 * While either afterParagraph or afterBlock is set, writeText strips leading spaces and drops
	 * text made only of whitespace.
	 */
	private boolean afterParagraph = true;

	private boolean afterBlock = false;

	/**
	 * Set by markKeepLine to keep leading spaces at a paragraph start; beginParagraph clears it
	 * again.
	 */
	private boolean keepLine = false;

	/**
	 * Whether the first page of the document should have a different title page
	 */
	public boolean titlePage;

	/**
	 * Did we set the margins yet?
	 */
	private boolean marginsSet = false;

	/**
	 * Extra left margins
	 */
	private int extraLeft = 0;

	/**
	 * Extra top margins
	 */
	private int extraTop = 0;

	/**
	 * Extra right margins
	 */
	private int extraRight = 0;

	/**
	 * Extra bottom margins
	 */
	private int extraBottom = 0;

	/**
	 * When true, drawImage always re-encodes pixels as a metafile; otherwise it embeds the image's
	 * own bytes through writePngImage.
	 */
	private boolean rasterImages;

	/**
	 * Read by NestedBuffer and the paragraph methods to add right-to-left row and paragraph
	 * commands.
	 */
	public boolean rtl;

	private PrintStream out;

	/**
	 * Set by setAlignment(Justify) and cleared by endBlock; while set, writeLineBreak starts a new
	 * paragraph instead of writing \line.
	 */
	private boolean justified;
	/**
	 * Holds the value given to writeHeader: 1 collects tables only, and 2 writes output; write,
	 * writeRaw and writeText do nothing in any other mode.
	 */
	private int writeMode;

	private boolean evaluationCopy;

	/**
	 * Receives a trace message from the clip, image and string drawing methods.
	 */
	private FileCache logCache;

	/**
	 * Collects the RTF for one table nesting level. depth 0 is a top-level table, and deeper
	 * buffers use the nested-table form (\itap, \nestcell, \nestrow). Text goes into text and is
	 * moved into flushedText by compactText. When a child buffer finishes, its whole content is
	 * appended into its parent.
	 */
	public static class NestedBuffer {
		private int depth = 0;

		private StringBuilder text = new StringBuilder();
		/**
		 * text is the unflushed tail that removeTrailing and endsWithParagraphEnd inspect; after
		 * compactText only its last 10 characters stay there.
		 */
		private StringBuilder flushedText = new StringBuilder();
		private NestedBuffer parent;

		private RtfWriter owner;

		private String rowProps = "";

		/**
		 * Set by createChild; the next appendText replays pendingCell first, and a depth-0
		 * closeCell instead writes an explicit empty cell end.
		 */
		private boolean pendingCellSep = false;

		private boolean hasText = false;

		/**
		 * Gathers the segments written through appendSegment since the last closeCell, so they can
		 * be written again when text resumes after a child table.
		 */
		private String pendingCell;

		/**
		 * Opaque background given to openParagraph; appendTableRows uses it for a cell only when
		 * neither the cell nor the row has its own.
		 */
		private RgbColor cellBackground;

		private boolean keepNext;
		private boolean keepTogether;

		public String getRowProps() {
			return rowProps;
		}

		public boolean hasText() {
			return hasText;
		}

		/**
		 * Gives the \itap value: a top-level table (depth 0) returns 1, and a table inside it
		 * returns 2.
		 */
		public int getNestingLevel() {
			return depth + 1;
		}

		/**
		 * rowIndent adds a table indent to each row; rowGap and rowSpacing decide whether
		 * openParagraph and finishBlock add \line breaks.
		 */
		private int rowIndent = 0;

		private int rowGap = 0;

		private int rowSpacing = 0;

		/**
		 * All geometry arrives already scaled to twips by beginNestedBuffer.
		 */
		public NestedBuffer(NestedBuffer parent, RtfWriter owner, int rowIndent, int rowGap, int rowHeight,
		                    int lineSpacing) {
			this.parent = parent;
			this.rowIndent = rowIndent;
			this.rowGap = rowGap;
			this.rowSpacing = lineSpacing;
			this.owner = owner;
			// depth counts the ancestors: a child of the root gets 1, and a grandchild walks up
			// one more parent to get 2.
			if (parent != null) {
				depth++;
				NestedBuffer nb = parent;
				while ((nb = nb.getParent()) != null) {
					depth++;
				}
			}
		}

		/**
		 * Only a fully opaque background is kept and registered, so translucent colors never reach
		 * the color table.
		 */
		public void openParagraph(RgbColor background, boolean keepNext) {
			if (background != null && background.alpha == 255) {
				cellBackground = background;
				owner.registerColor(background);
			}
			// The top level opens two groups; the extra one is closed by the "}\n" that
			// endNestedBlock adds when it moves the buffer into the main output.
			if (depth == 0) {
				// With keepNext and no row gap no \par is written, so the table joins the
				// preceding paragraph; a positive gap adds a \line first.
				if (keepNext && rowGap <= 0) {
					text.append("{{\n");
				} else {
					if (rowGap > 0) text.append("\\line");
					text.append("{{\n\\par\n");
				}
			} else {
				if (keepNext && rowGap <= 0) {
					text.append("{\n");
				} else {
					text.append("{\n\\par\n");
				}
			}
		}

		/**
		 * A nested buffer closes its group, adds the parent's pending row properties, and hands
		 * all its content, compacted by toString, to the parent as text.
		 */
		public void finishBlock() {
			if (depth == 0) {
				text.append("\\pard}\n");
				if (rowSpacing > 0) text.append("\\line");
			} else {
				text.append("}").append(parent.getRowProps());
				if (rowSpacing > 0) text.append("\\line");
				parent.appendText(toString());
			}
		}

		/**
		 * Builds the row and cell definitions for one table row. Any alignment word other than
		 * left, right or center in the first cell gives no row alignment. Empty or null cell
		 * arrays write nothing.
		 */
		public void appendTableRows(ClassSelector[] cells, RgbColor background, boolean keepNext,
		                            boolean keepTogether, boolean isHead) {
			if (cells == null || cells.length == 0) return;

			this.keepNext = keepNext;
			this.keepTogether = keepTogether;

			// The row height is the smallest cell height; for example, heights 300, 250 and 400
			// give 250.
			int height = cells[0].height;
			for (int i = 1; i < cells.length; i++) {
				height = Math.min(height, cells[i].height);
			}
			if (background != null && background.alpha == 255) {
				owner.registerColor(background);
			}

			rowProps = "";
			String rowAlign = "";
			if ("left".equals(cells[0].align)) {
				rowAlign = "\\trql";
			} else if ("right".equals(cells[0].align)) {
				rowAlign = "\\trqr";
			} else if ("center".equals(cells[0].align)) {
				rowAlign = "\\trqc";
			}


			if (depth == 0) {
				// top-level row: cell definitions go straight into the text
				rowProps += "\\trowd" + rowAlign + (isHead ? "\\trhdr" : "");
				if (owner.rtl) rowProps += "\\rtlrow";
				// Heights of 32767 source units or more are left out; with scale 2 only heights
				// below 65534 twips get \trrh.
				if (height < (int) (32767 * owner.scale)) rowProps += "\\trrh" + height;
				if (rowIndent > 0) rowProps += "\\tblindtype3\\tblind" + rowIndent;
				rowProps += "\n";
				for (int i = 0; i < cells.length; i++) {
					// Covered cells, which are spanned by a neighbour, get no cell definition.
					if (cells[i].covered) continue;

					String vert = "\\clvertalc";
					if (cells[i].verticalAlign != null) {
						if (cells[i].verticalAlign.equals("top")) {
							vert = "\\clvertalt";
						} else if (cells[i].verticalAlign.equals("bottom")) {
							vert = "\\clvertalb";
						}
					}
					String vMerge = "";
					if (cells[i].vMergeFirst) {
						vMerge = "\\clvmgf";
					} else if (cells[i].vMergeNext) {
						vMerge = "\\clvmrg";
					}
					// The cell's own background wins, then the row's, then the paragraph
					// background; a color must already be in colorIndex, otherwise the cell is
					// written unshaded.
					int cellBackground = -1;
					if (cells[i].background != null && cells[i].background.alpha == 255) {
						Integer colorIndex = (Integer) owner.colorIndex.get(cells[i].background.toString());
						if (colorIndex != null) cellBackground = colorIndex.intValue();
					} else if (background != null && background.alpha == 255) {
						Integer colorIndex = (Integer) owner.colorIndex.get(background.toString());
						if (colorIndex != null) cellBackground = colorIndex.intValue();
					} else if (this.cellBackground != null && this.cellBackground.alpha == 255) {
						Integer colorIndex = (Integer) owner.colorIndex.get(this.cellBackground.toString());
						if (colorIndex != null) cellBackground = colorIndex.intValue();
					}

					// Each side gets either no border or a single border of the scaled width, with
					// a color only when one is given; the right edge is capped at 31500 twips.
					rowProps += vert + vMerge +
							"\\clbrdrt" + (cells[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.top) +
							(cells[i].borderColors != null && cells[i].borderColors.top != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.top) : "") +
							"\\clbrdrb" + (cells[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.bottom) +
							(cells[i].borderColors != null && cells[i].borderColors.bottom != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.bottom) : "") +
							"\\clbrdrl" + (cells[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.left) +
							(cells[i].borderColors != null && cells[i].borderColors.left != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.left) : "") +
							"\\clbrdrr" + (cells[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.right) +
							(cells[i].borderColors != null && cells[i].borderColors.right != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.right) : "") +
							"\\clpadl" + (int) cells[i].padding.top + "\\clpadr" + (int) cells[i].padding.right +
							"\\clpadt" + (int) cells[i].padding.left + "\\clpadb" + (int) cells[i].padding.bottom +
							"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +
							(cellBackground < 0 ? "\\clshdrawnil" : "\\clcbpat" + cellBackground + "\\clcbpatraw" + cellBackground) +
							"\\cellx" + Math.min(cells[i].width, (int) 31500) + "\n";
				}
				// A top-level row's definitions go out right away and rowProps is cleared, so
				// endRow does not write them again.
				text.append(rowProps);
				rowProps = "";
			} else {
				// depth + 1 is added as a number before the string is appended, so depth 1 writes
				// \itap2 followed by the alignment word.
				text.append("\\pard\\itap").append(depth + 1 + rowAlign);
				// Nested rows keep their definitions in rowProps until endRow, where they must
				// appear inside \nesttableprops after the cells.
				if (height < (int) (32767 * owner.scale)) rowProps += "\\trrh" + height;
				if (rowIndent > 0) rowProps += "\\tblindtype3\\tblind" + rowIndent;
				rowProps += "\n";

				for (int i = 0; i < cells.length; i++) {
					if (cells[i].covered) continue;

					String vert = "\\clvertalc";
					if (cells[i].verticalAlign != null) {
						if (cells[i].verticalAlign.equals("top")) {
							vert = "\\clvertalt";
						} else if (cells[i].verticalAlign.equals("bottom")) {
							vert = "\\clvertalb";
						}
					}

					int cellBackground = -1;
					if (cells[i].background != null) {
						Integer colorIndex = (Integer) owner.colorIndex.get(cells[i].background.toString());
						if (colorIndex != null) cellBackground = colorIndex.intValue();
					} else if (background != null) {
						Integer colorIndex = (Integer) owner.colorIndex.get(background.toString());
						if (colorIndex != null) cellBackground = colorIndex.intValue();
					} else if (this.cellBackground != null) {
						Integer colorIndex = (Integer) owner.colorIndex.get(this.cellBackground.toString());
						if (colorIndex != null) cellBackground = colorIndex.intValue();
					}
					String vMerge = "";
					if (cells[i].vMergeFirst) {
						vMerge = "\\clvmgf";
					} else if (cells[i].vMergeNext) {
						vMerge = "\\clvmrg";
					}

					rowProps += vert + vMerge +
							"\\clbrdrt" + (cells[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.top) +
							(cells[i].borderColors != null && cells[i].borderColors.top != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.top) : "") +
							"\\clbrdrb" + (cells[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.bottom) +
							(cells[i].borderColors != null && cells[i].borderColors.bottom != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.bottom) : "") +
							"\\clbrdrl" + (cells[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.left) +
							(cells[i].borderColors != null && cells[i].borderColors.left != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.left) : "") +
							"\\clbrdrr" + (cells[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].border.right) +
							(cells[i].borderColors != null && cells[i].borderColors.right != null
									? "\\brdrcf" + owner.colorIndex(cells[i].borderColors.right) : "") +
							"\\clpadl" + (int) cells[i].padding.top + "\\clpadr" + (int) cells[i].padding.right +
							"\\clpadt" + (int) cells[i].padding.left + "\\clpadb" + (int) cells[i].padding.bottom +
							"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +
							(cellBackground < 0 ? "\\clshdrawnil" : "\\clcbpat" + cellBackground + "\\clcbpatraw" + cellBackground) +
							"\\cellx" + Math.min(cells[i].width, (int) 31500) + "\n";

				}


			}
		}

		/**
		 * A nested row is closed with its stored properties in \nesttableprops and \nestrow,
		 * followed by a paragraph hidden from readers without nested-table support.
		 */
		public void endRow() {
			if (depth == 0) {
				text.append("\\pard\\intbl\\row\n");
			} else {
				text.append("{{\\*\\nesttableprops\\trowd ");
				if (owner.rtl) {
					text.append("\\rtlrow");
				} else {
					text.append("\\ltrrow");
				}
				text.append(rowProps).append("\\nestrow}{\\nonesttables\\par}");
				if (owner.rtl) {
					text.append("\\rtlrow}\n");
				} else {
					text.append("\\ltrrow}\n");
				}
				rowProps = "";
			}
		}

		/**
		 * With separator set this ends the current cell; otherwise it starts the content of a new
		 * cell, resetting hasText and writing line spacing: for example, spacing 12 at scale 20
		 * gives \sl240\slmult0.
		 */
		public void endCell(boolean separator, float spacing, boolean rtl) {
			if (separator) {
				if (depth == 0) {
					text.append("\\pard\\intbl\\cell\n");
				} else {
					text.append("{}");
					text.append("\\nestcell{\\nonesttables\\par}\n");
				}
			} else {
				hasText = false;
				text.append("\\sl" + ((int) (spacing * owner.scale)) + "\\slmult0");
				if (depth == 0) {
					// Keep flags come from the last appendTableRows call, so they apply to every
					// cell of that row.
					text.append("\\pard\\intbl" + (this.keepNext ? "\\keepn" : "") + (this.keepTogether ? "\\keep" : ""));
				} else {
					text.append((this.keepNext ? "\\keepn" : "") + (this.keepTogether ? "\\keep" : ""));
				}
				if (owner.rtl || rtl) text.append("\\rtlpar\\rtlch");
			}
		}

		/**
		 * A pending separator from createChild is written as an explicit empty cell end, so a cell
		 * that only held a child table is still closed.
		 */
		public void closeCell() {
			if (depth == 0) {
				if (pendingCellSep) {
					text.append("\\pard\\intbl{\\cell}");
					pendingCellSep = false;
				} else {
					text.append("\\plain\\cell");
				}
			} else {
				text.append("\\nestcell{\\nonesttables\\par}");
			}
			text.append("\n");
			// Clearing pendingCell stops formatting from this cell being replayed into the next
			// one; compacting limits later trailing-text checks to the last 10 characters.
			pendingCell = null;
			compactText();
		}

		/**
		 * Any text here counts as content for isNestedWithoutText, unlike appendSegment.
		 */
		public void appendText(String s) {
			hasText = true;
			if (pendingCellSep) {
				if (pendingCell != null) text.append(pendingCell);
				pendingCellSep = false;
			}
			text.append(s);
		}

		/**
		 * Formatting segments are recorded in pendingCell as well as written, so appendText can
		 * repeat them after a child table interrupts the cell.
		 */
		public void appendSegment(String s) {
			if (pendingCell == null) {
				pendingCell = s;
			} else {
				pendingCell += s;
			}
			text.append(s);
		}

		/**
		 * A child starts one level deeper; the sep flag is not read, and the parent is marked so
		 * its next text replays the pending formatting.
		 */
		public NestedBuffer createChild(boolean sep, int rowIndent, int rowGap, int rowHeight, int lineSpacing) {
			pendingCellSep = true;
			return new NestedBuffer(this, owner, rowIndent, rowGap, rowHeight, lineSpacing);
		}

		// moves all but the last 10 characters into the flushed part
		public void compactText() {
			String txt = text.toString();
			String tail = txt.substring(Math.max(0, txt.length() - 10));
			flushedText.append(txt.substring(0, txt.length() - tail.length()));
			text = new StringBuilder();
			text.append(tail);
		}

		@Override
		public String toString() {
			// Compacting first means that, after any toString call, trailing-text searches can see
			// only the last 10 characters.
			compactText();
			return flushedText.toString() + text.toString();
		}

		public NestedBuffer getParent() {
			return parent;
		}
	}

	/**
	 * Holds one Spacing per open paragraph; beginParagraph pushes and sums it, and endBlock pops
	 * it, so the two calls must pair up.
	 */
	private Stack groupStack = new Stack();

	/**
	 * Constructor for the RtfWriter object
	 */
	public RtfWriter(OutputStream os, int scale, PageSize PageSize, PageMargins margins, boolean titlePage,
	                 boolean evaluationCopy, boolean rasterImages, FileCache logCache) {
		// Page dimensions are multiplied by 20 here and in the header, so they are taken as points
		// converted to twips. For example, a 612 wide page with margins of 72 has a text width of
		// 468 points, which is 9360 twips. A source width of 936 then gives scale 10. Math.max
		// keeps a zero source width from dividing by zero.
		this.PageSize = PageSize;
		this.margins = margins;
		this.titlePage = titlePage;
		textWidth = (int) ((PageSize.width - margins.left - margins.right) * 20);
		this.scale = (double) textWidth / Math.max(1, scale);
		this.out = new PrintStream(os);
		this.evaluationCopy = evaluationCopy;

		this.rasterImages = rasterImages;
		this.logCache = logCache;
	}


	/**
	 * Selects the pass. currentFont is cleared so that the first setFont of each pass writes its
	 * commands again.
	 */
	public void writeHeader(int param) {
		writeMode = param;
		currentFont = null;
		// Only pass 2 prints anything here; pass 1 only changes the mode, so the tables keep
		// filling.
		if (param == 2) {

			String header = "{\\rtf1\n" +
					"{\\info" +
					(title != null ? "\n{\\title " + title + "}" : "") +
					(author != null ? "\n{\\author " + author + "}" : "") +
					"\n}\n";

			header +=
					(titlePage ? "\\titlepg" : "") +
							"\\sbkpage";

			if (PageSize.rotated) {
				header += "\\landscape";
			}

			// Margins combine the page margin in points times 20 with the extra margin in source
			// units times scale, rounded by adding 0.5; for example, margin 72 plus extra 10 at
			// scale 10 gives 1440 + 100 = 1540.
			header +=
					"\\pgwsxn" + (int) (PageSize.width * 20) +
							"\\pghsxn" + (int) (PageSize.height * 20) +
							"\\paperw" + (int) (PageSize.width * 20) +
							"\\paperh" + (int) (PageSize.height * 20) +
							"\\headery" + (int) (margins.top * 20) +

							"\\footery" + (int) (margins.bottom * 20) +

							"\\margl" + (int) (margins.left * 20 + extraLeft * scale + 0.5) +
							"\\margr" + (int) (margins.right * 20 + extraRight * scale + 0.5) +
							"\\margt" + (int) (margins.top * 20 + extraTop * scale + 0.5) +
							"\\margb" + (int) (margins.bottom * 20 + extraBottom * scale + 0.5) +

							"\\marglsxn" + (int) (margins.left * 20 + extraLeft * scale + 0.5) +
							"\\margrsxn" + (int) (margins.right * 20 + extraRight * scale + 0.5) +
							"\\margtsxn" + (int) (margins.top * 20 + extraTop * scale + 0.5) +
							"\\margbsxn" + (int) (margins.bottom * 20 + extraBottom * scale + 0.5) +

							"\\widowctrl\\f1" +
							"\\i0\\b0" +
							"\\fs" + (int) (16 * scale / 10 + 0.5);


			out.print(header);

			if (!"".equals(fontTable)) out.print("{\\fonttbl" + fontTable + "\n}\n");
			// The leading ";" creates the empty default entry 0, which is why colorIndex and
			// registerColor number colors from 1.
			if (!"".equals(colorTable)) out.print("{\\colortbl;" + colorTable + "\n}\n");

			out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");

			if (!"".equals(listTable)) {
				out.print("{\\*\\listtable" + listTable + "}\n");
				out.print("{\\listoverridetable" + listOverrideTable + "}\n");
			}

			if (evaluationCopy) {
				out.print("{\\footer\\pard\\plain\\f0\\fs12 document " +
						"produced by an evaluation copy of melvatro." +
						" more info: {\\field{\\*\\fldinst{HYPERLINK \"http://product.example/\"}}{\\fldrslt{\\ul http://product.example}}}\\par}");
			}

			// Anything already in the main buffer is printed after the header and tables.
			flushBuffer();

		}
	}

	/**
	 * Only the first call is kept, and the values are in source units; they take effect only if
	 * given before writeHeader(2).
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		if (!marginsSet) {
			//if no margins set before
			extraLeft = left;
			extraTop = top;
			extraRight = right;
			extraBottom = bottom;
		}
		marginsSet = true;
	}

	/**
	 * The first-page variant is meant for documents that write \titlepg.
	 */
	public void beginHeader(boolean first) {
		if (first) {
			write("\n{\\headerf\\pard");
		} else {
			write("\n{\\header\\pard");
		}
	}

	public void endHeader() {
		write("}");
	}

	public void beginFooter(boolean first) {
		if (first) {
			write("\n{\\footerf\\pard");
		} else {
			write("\n{\\footer\\pard");
		}
		// Evaluation output adds its notice line at the start of every footer, as well as the
		// footer printed by writeHeader.
		if (evaluationCopy) {
			write("\\plain\\f0\\fs12 document " +
					"produced by an evaluation copy of melvatro." +
					" more info: {\\field{\\*\\fldinst{HYPERLINK \"http://product.example/\"}}{\\fldrslt{\\ul http://product.example}}}\\line\n");
		}
	}

	public void endFooter() {
		write("}");
	}


	/**
	 * Only the main buffer is printed; content still in a NestedBuffer stays until endNestedBlock
	 * moves it across.
	 */
	public void flushBuffer() {
		out.print(buffer.toString());
		out.flush();
		buffer = new StringBuilder();
	}

	/**
	 * Writes visible text after escaping it. For example, after a paragraph start "  Hi" loses its
	 * leading spaces and, with needsSpace set, is written as " Hi". Text that is only whitespace
	 * at a paragraph start is dropped and leaves every flag as it was.
	 */
	public void writeText(String text) {
		if (writeMode != 2) return;
		if (!enabled) return;
		if (text == null || text.equals("")) return;

		String processedText = escapeRtf(text);
		boolean whitespaceOnly = processedText.trim().equals("");
		if (!whitespaceOnly) {
			if (!keepLine && (afterParagraph || afterBlock)) {
				if (processedText.startsWith(" ")) {
					for (int i = 0; i < processedText.length(); i++) {
						if (processedText.charAt(i) != ' ') {
							processedText = processedText.substring(i);
							break;
						}
					}
				}
			}
		}

		if (needsSpace) processedText = " " + processedText;

		if (!((afterParagraph || afterBlock) && whitespaceOnly)) {
			if (currentBuffer != null) currentBuffer.appendText(processedText);
			else buffer.append(processedText);
			afterParagraph = false;
			afterBlock = false;
			needsSpace = false;
		}
	}

	/** The page-number field codes, in the markers for a backslash and braces. */
	private static final Pattern PAGE_FIELD = Pattern.compile(Pattern.quote("$[<]$[/]field $[<]$[/]*$[/]fldinst ")
			+ "(PAGE|NUMPAGES|" + Pattern.quote("$[<]$[/]pgnstart") + "\\d+" + Pattern.quote(" PAGE$[>]") + ")"
			+ Pattern.quote(" $[/]$[/]*MERGEFORMAT$[>]$[>]"));

	private String escapeRtf(String text) {
		if (text == null || text.length() == 0) return "";

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);

			if (c == '{' || c == '}' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\u00A0') {
				// non-breaking space
				sb.append("\\~");
			} else if ((c > 31 && c < 128) || c == '\n') {
				sb.append(c);
			} else {
				sb.append("\\u").append((65535 & c)).append('?');
			}
		}
		text = sb.toString();
		if (text.indexOf("$[pageref ") >= 0) {
			text = StringUtils.replace(StringUtils.replace(text,
					"$[pageref ", "{\\field{\\*\\fldinst { pageref "),
					" pageref]$", " }}{\\fldrslt {*}}}");
		}
		// These markers stand for a literal backslash and braces that must survive escaping, inside
		// the page-number field codes only; elsewhere they stay text, so text cannot carry RTF syntax.
		if (text.indexOf("$[/]") >= 0) {
			// The built field contains backslashes, which replaceAll would read as group
			// references or escapes, so the replacement string is quoted.
			text = PAGE_FIELD.matcher(text).replaceAll(field -> {
				String rtf = StringUtils.replace(field.group(), "$[/]", "\\");
				rtf = StringUtils.replace(rtf, "$[<]", "{");
				return Matcher.quoteReplacement(StringUtils.replace(rtf, "$[>]", "}"));
			});
		}
		return text;
	}

	/**
	 * Writes RTF unescaped; inside a table it counts as cell content, and needsSpace makes the
	 * next text start with a delimiting space.
	 */
	public void write(String text) {
		if (writeMode != 2) return;
		if (!enabled) return;
		if (currentBuffer != null) {
			currentBuffer.appendText(text);
		} else {
			buffer.append(text);
		}
		needsSpace = true;
	}

	/**
	 * Like write, but inside a table it goes through appendSegment, so it neither marks the cell
	 * as having text nor is lost when a child table interrupts it.
	 */
	public void writeRaw(String text) {
		if (writeMode != 2) return;
		if (!enabled) return;
		if (currentBuffer != null) {
			currentBuffer.appendSegment(text);
		} else {
			buffer.append(text);
		}
		needsSpace = true;
	}

	private boolean isAfterParagraph() {
		return afterParagraph;
	}

	/**
	 * True only inside a table buffer whose current cell has had no appendText since its last
	 * endCell.
	 */
	public boolean isNestedWithoutText() {
		if (currentBuffer != null) {
			return currentBuffer.hasText() ? false : true;
		}
		return false;
	}


	/**
	 * Removes the last occurrence of text only when it is followed by nothing but whitespace. For
	 * example, a buffer ending "\par}\n" loses "\par}" and the newline. Inside a table only the
	 * uncompacted tail can match.
	 */
	public boolean removeTrailing(String text) {
		if (text == null || text.equals("")) return false;
		StringBuilder buffer = this.buffer;
		if (currentBuffer != null) {
			buffer = currentBuffer.text;
		}
		if (buffer.length() == 0) return false;
		int i = buffer.lastIndexOf(text);
		if (i < 0) return false;
		for (int j = i + text.length(); j < buffer.length(); j++) {
			if (!Character.isWhitespace(buffer.charAt(j))) return false;
		}
		if (currentBuffer != null) {
			currentBuffer.text.setLength(i);
		} else {
			buffer.setLength(i);
		}
		return true;
	}

	/**
	 * Allows closing braces as well as whitespace after the last "\par}", so a paragraph end
	 * inside already closed groups still counts.
	 */
	public boolean endsWithParagraphEnd() {
		String text = "\\par}";
		StringBuilder buffer = this.buffer;
		if (currentBuffer != null) {
			buffer = currentBuffer.text;
		}
		if (buffer.length() == 0) return false;
		int i = buffer.lastIndexOf(text);
		if (i < 0) return false;
		for (int j = i + text.length(); j < buffer.length(); j++) {
			if (Character.isWhitespace(buffer.charAt(j)) || buffer.charAt(j) == '}') continue;
			return false;
		}
		return true;
	}

	/**
	 * Inside a table this compares against the whole buffer content, which also compacts it; in
	 * the main buffer it compares the last characters directly.
	 */
	public boolean endsWith(String text) {
		if (text == null || text.equals("")) return false;
		if (currentBuffer != null) {
			if (currentBuffer.toString().lastIndexOf(text) != currentBuffer.toString().length() - text.length()) {
				return false;
			}
		} else if (buffer.length() < text.length() ||
				!text.equals(buffer.substring(buffer.length() - text.length()))) {
			return false;
		}
		return true;
	}

	/**
	 * Walks back from the end over non-blank characters. It returns true on reaching a backslash
	 * not preceded by another one, and false on reaching a space or newline first. For example,
	 * "abc\par" gives true and "a b" gives false. Empty output also gives true.
	 */
	public boolean endsWithControlWord() {
		String text;
		if (currentBuffer != null) {
			text = currentBuffer.toString();
		} else {
			text = buffer.toString();
		}
		if (text.endsWith(" ")) return false;
		for (int i = text.length() - 1; i >= 0; i--) {
			if (text.charAt(i) != ' ' && text.charAt(i) != '\n') {
				if (text.charAt(i) == '\\' && (i == 0 || text.charAt(i - 1) != '\\')) {
					return true;
				} else {
					continue;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Emits a fixed embedded picture at the requested size, scaled to twips, with a second copy
	 * for readers without \shppict support. The picture data is constant.
	 */
	public void writeImagePlaceholder(int width, int height, TextAlign align) {
		width = (int) (width * scale + 0.5);
		height = (int) (height * scale + 0.5);

		String alignmentCommand = "";
		if (align == TextAlign.Left) {
			alignmentCommand = "\\ql";
		} else if (align == TextAlign.Right) {
			alignmentCommand = "\\qr";
		} else if (align == TextAlign.Center) {
			alignmentCommand = "\\qc";
		}

		String block = "{{\\line" + alignmentCommand +
				"{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + height +
				"\\pichgoal" + width +
				"\\jpegblip\n" +
				"ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n" +
				"01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n" +
				"01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n" +
				"11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n" +
				"00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n" +
				"{\\pict\\picw26\\pich26\\picwgoal" + height +
				"\\pichgoal" + width +
				"\\wmetafile8\\blipupi-96\n" +
				"0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n" +
				"00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n" +
				"00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n" +
				"0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n" +
				"01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n" +
				"0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n" +
				"c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n" +
				"03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n" +
				"0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n" +
				"000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n" +
				"010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n" +
				"803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n" +
				"00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n" +
				"0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n" +
				"ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n" +
				"0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n" +
				"0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n" +
				"0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n" +
				"010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n" +
				"00002701ffff030000000000" +
				"}}\\par\\pard}}\\pard" + (currentBuffer != null ? "\\intbl\\itap" + currentBuffer.getNestingLevel() : "") + "\\line";

		// Alignment goes out as a raw segment before the block, so a table cell can repeat it
		// after a child table.
		setAlignment(align);
		write(block);
	}

	/**
	 * Closes the output stream.
	 */
	public void close() {
		// The closing brace ends the group that writeHeader opened, so output written after close
		// is lost.
		flushBuffer();
		out.print("}\n");
		out.flush();
		out.close();
	}

	public void setTitle(String title) {
		this.title = escapeRtf(title);
	}

	public void setAuthor(String author) {
		this.author = escapeRtf(author);
	}

	public void writeBookmarkStart(String reference) {
		write("{\\*\\bkmkstart " + escapeRtf(reference) + "}");
	}

	public void writeBookmarkEnd(String reference) {
		write("{\\*\\bkmkend " + escapeRtf(reference) + "}");
	}

	/**
	 * Bit 1 opens an underline group, bit 2 a strike group and bit 4 a plain group;
	 * closeStyleFlags must get the same value to close the same number of groups.
	 */
	public void openStyleFlags(int decoration) {
		if ((decoration & 1) > 0) {
			write("{\\ul1");
		}
		if ((decoration & 2) > 0) {
			write("{\\strike");
		}
		if ((decoration & 4) > 0) {
			write("{");
		}
	}

	public void closeStyleFlags(int decoration) {
		if (decoration > 0) {
			write("\\plain\\ulnone}");
			// One closing brace is always written and one more per extra set bit, so decoration 3
			// (underline and strike) closes two groups.
			for (int i = 1; i < Integer.bitCount(decoration & 7); i++) {
				write("}");
			}
		}
	}

	/**
	 * Opens three groups (field, result and inner), and writeLinkEnd closes all three; the
	 * reference is escaped so braces in it cannot end the field early.
	 */
	public void writeLinkStart(String reference, boolean decoration) {
		if (decoration) {
			write("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(reference) + "\"}}{\\fldrslt{\\ul\n");
		} else {
			write("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(reference) + "\"}}{\\fldrslt{\n");
		}
	}

	public void writeLinkEnd(boolean decoration) {
		if (decoration) {
			write("\\ul0}}} ");
		} else {
			write("}}} ");
		}
		// The groups just closed drop any font set inside them, so the next setFont must write its
		// commands again.
		currentFont = null;
	}


	public void writeListTemplate(boolean ordered, int numberingStyle, int listId) {
		if (!enabled) return;

		String levelType = "\\levelnfc";

		String levelType2 = null;
		switch (numberingStyle) {
			case 0:
				levelType2 = levelType + "255";
				break;
			case 1:
				levelType2 = levelType + "4";
				break;
			case 2:
				levelType2 = levelType + "3";
				break;
			case 3:
				levelType2 = levelType + "2";
				break;
			case 4:
				levelType2 = levelType + "1";
				break;
			case 5:
				levelType2 = levelType + "23";
				break;
			case 6:
				levelType2 = levelType + "18";
				break;
		}

		int pListId = 0;
		if (writeMode == 1) {
			listTemplateCount++;
			pListId = listTemplateCount;

			if (listIdMap == null) {
				listIdMap = new HashMap();
			}
			// The map lets writeListItem in pass 2 find the template created for the same list id
			// in pass 1.
			listIdMap.put(listId + "", new Integer(pListId));
		}

		if (!ordered) {
			if (levelType2 == null) {
				levelType2 = "\\levelnfc23";
			}
			listTable +=
					"{\\list\\listtemplateid" + pListId + "{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[0] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[1] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[2] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[3] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[4] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[5] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[6] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[7] + "}\n" +
							"{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" +
							fontCommand + "\\dbch\\fi-360\\li" + indentSteps[8] + "}" +
							"\\listid" + pListId + "}\n";

			listOverrideTable +=
					"{\\listoverride\\listid" + pListId + "\\listoverridecount0\\ls" + pListId + "}\n";


		}


		if (ordered) {
			if (levelType2 == null) {
				levelType2 = "\\levelnfc0";
			}
			listTable +=
					"{\\list\\listtemplateid" + pListId + "{\\listlevel" + levelType2 +
							"\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[0] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[1] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[2] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[3] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[4] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[5] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[6] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[7] + "}\n" +
							"{\\listlevel" + levelType2 + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + indentSteps[8] + "}" +
							"\\listid" + pListId + "}\n";
			listOverrideTable +=
					"{\\listoverride\\listid" + pListId + "\\listoverridecount0\\ls" + pListId + "}\n";
		}
	}


	/**
	 * Starts a list item paragraph tied to the template found in listIdMap, falling back to
	 * template 1. The level is clamped to 0..8 because indentSteps has nine entries. For ordered
	 * lists class_selector is written, escaped, as the visible marker text.
	 */
	public void writeListItem(int element, boolean orderedList, String class_selector, int listId, boolean rtlText) {
		if (!enabled) return;

		if (element < 0) {
			element = 0;
		}
		if (element > 8) element = 8;

		int pListId = 1;
		if (listIdMap != null) {
			Integer id = (Integer) listIdMap.get(listId + "");
			if (id != null) {
				pListId = id.intValue();
			}
		}

		String table = "";
		if (currentBuffer != null) {
			table = "\\intbl\\itap" + currentBuffer.getNestingLevel();
		}

		String rtl = rtlText ? "\\rtlpar\\rtlch" : "\\ltrpar\\ltrch";
		if (orderedList) {
			write("{\\pard\n" +
					table +
					"\\plain" + rtl +
					" " +
					fontCommand + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + foregroundCommand +
					"\\kerning1\\hich\\dbch\\loch{\\listtext\\pard" + rtl + table +
					fontCommand + "\\plain  " + escapeRtf(class_selector) + "  }" +
					"\\ilvl" + element + "\\ls" + pListId + " \\li" + indentSteps[element] + "\\ri0\\lin" + indentSteps[element] + "\\rin0\\fi-360{" +
					rtl + "\\loch" + fontCommand + " {\\pard" + rtl);
		} else {
			write("{\\pard\n" +
					table + "\\plain" + rtl + " " +
					fontCommand + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + foregroundCommand +
					"\\kerning1\\hich\\dbch" +
					fontCommand + "\\loch{\\listtext\\pard" + rtl + table +
					fontCommand + "\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl" + element + "\\ls" + pListId +
					" \\li" + indentSteps[element] + "\\ri0\\lin" + indentSteps[element] + "\\rin0" +
					"\\fi-360{" + rtl + "\\loch" + fontCommand + " {\\pard" + rtl);
		}
		// Marking the paragraph start makes writeText strip the item text's leading spaces.
		afterParagraph = true;
	}


	/**
	 * A trailing "\n\par}" is replaced by "\n}" so the paragraph is not ended twice. Two groups
	 * are closed, the alignment is added, and keepWithNext leaves out the final \par.
	 */
	public void endParagraph(TextAlign textAlign, boolean keepWithNext) {
		if (!enabled) return;

		if (removeTrailing("\n\\par}")) write("\n}");
		write("}}");
		if (textAlign == TextAlign.Left) {
			write("\\ql");
		} else if (textAlign == TextAlign.Right) {
			write("\\qr");
		} else if (textAlign == TextAlign.Center) {
			write("\\qc");
		} else if (textAlign == TextAlign.Justify) {
			write("\\qj");
		}
		if (keepWithNext) {
			write("}");
		} else {
			write("\\par}");
		}
		currentFont = null;
	}


	/**
	 * Opens a table buffer, scaling geometry to twips with rounding: for example, rowIndent 36 at
	 * scale 10 becomes 360. An already open buffer is pushed and becomes the parent.
	 */
	public void beginNestedBuffer(RgbColor background, boolean keepNext, int tableWidth, int rowIndent, int rowGap,
	                              int rowHeight, int lineSpacing) {
		if (!enabled) return;

		if (currentBuffer == null) {
			currentBuffer = new NestedBuffer(null, this, (int) (rowIndent * scale + 0.5), (int) (rowGap * scale + 0.5),
					(int) (rowHeight * scale + 0.5), (int) (lineSpacing * scale + 0.5));
		} else {
			bufferStack.push(currentBuffer);
			currentBuffer = currentBuffer.createChild(keepNext, (int) (rowIndent * scale + 0.5),
					(int) (rowGap * scale + 0.5), (int) (rowHeight * scale + 0.5), (int) (lineSpacing * scale + 0.5));
		}
		currentBuffer.openParagraph(background, keepNext);
		needsSpace = true;
	}


	/**
	 * Scales every cell's size, padding and borders to twips in place; calling again with the same
	 * cell objects would scale them a second time. Outside a table buffer nothing happens.
	 */
	public void writeTableRow(ClassSelector[] cellWidths, RgbColor backgroundColor, boolean keepWithNext,
	                          boolean keepBlock, boolean isHead) {
		if (!enabled) return;

		// rows are only written inside a table buffer
		if (currentBuffer != null) {

			needsSpace = true;
			for (int i = 0; i < cellWidths.length; i++) {
				cellWidths[i].width = (int) (scale * cellWidths[i].width + 0.5);
				cellWidths[i].height = (int) (scale * cellWidths[i].height + 0.5);

				cellWidths[i].padding.left = (int) (scale * cellWidths[i].padding.left + 0.5);
				cellWidths[i].padding.right = (int) (scale * cellWidths[i].padding.right + 0.5);
				cellWidths[i].padding.top = (int) (scale * cellWidths[i].padding.top + 0.5);
				cellWidths[i].padding.bottom = (int) (scale * cellWidths[i].padding.bottom + 0.5);

				cellWidths[i].border.left = (int) (scale * cellWidths[i].border.left + 0.5);
				cellWidths[i].border.right = (int) (scale * cellWidths[i].border.right + 0.5);
				cellWidths[i].border.top = (int) (scale * cellWidths[i].border.top + 0.5);
				cellWidths[i].border.bottom = (int) (scale * cellWidths[i].border.bottom + 0.5);
			}

			currentBuffer.appendTableRows(cellWidths, backgroundColor, keepWithNext, keepBlock, isHead);
		}
	}

	/**
	 * Marking the paragraph start strips leading spaces from the cell text, and clearing
	 * currentFont makes the next setFont write its commands again.
	 */
	public void endCell(boolean separator, float lineSpacing, boolean rtlText) {
		if (!enabled) return;
		if (currentBuffer != null) {
			currentBuffer.endCell(separator, lineSpacing, rtlText);
			afterParagraph = true;
		}
		currentFont = null;
	}

	public void markAfterBlock() {
		afterBlock = true;
	}

	/**
	 * Opens a paragraph group that endBlock closes. Negative margins are clamped to 0, and left
	 * and right indents add up over all open paragraphs: for example, outer left 20 and inner left
	 * 10 give 30, which is \li300 at scale 10. Line spacing is truncated rather than rounded.
	 */
	public void beginParagraph(boolean continuation, int left, int top, int right, int bottom,
	                           float lineSpacing, RgbColor background, boolean rtlText, boolean inline) {
		if (!enabled) return;

		int marginLeft = Math.max(left, 0);
		int marginRight = Math.max(right, 0);
		int marginTop = Math.max(top, 0);
		int marginBottom = Math.max(bottom, 0);
		Spacing spacing = new Spacing(marginLeft, marginTop, marginRight, marginBottom);
		groupStack.push(spacing);
		// indents accumulate over all enclosing blocks
		int indentLeft = 0;
		int indentRight = 0;
		for (Spacing s : (Stack<Spacing>) groupStack) {
			indentLeft = (int) (indentLeft + s.left);
			indentRight = (int) (indentRight + s.right);
		}
		keepLine = false;
		boolean nestedWithoutText = isNestedWithoutText();
		// A fresh paragraph gets a {\par} separator unless it is inline or follows a paragraph or
		// block. Space before is written only here or at the start of content.
		if (!continuation && !nestedWithoutText && !isAfterParagraph()) {
			if (!inline && !afterParagraph && !afterBlock) {
				write("{\\par}");
			}
			// \pard resets paragraph properties, including the table markers, so it is left out
			// from the second nesting level down.
			if (currentBuffer == null || currentBuffer.getNestingLevel() < 2) {
				write("\\pard");
			}
			if (marginBottom > 0) {
				write("\\sa" + (int) (marginBottom * scale + 0.5));
			}
			if (marginTop > 0) {
				write("\\sb" + (int) (marginTop * scale + 0.5));
			}
			if (indentLeft >= 0) {
				write("\\li" + (int) (indentLeft * scale + 0.5));
			}
			if (indentRight >= 0) {
				write("\\ri" + (int) (indentRight * scale + 0.5));
			}
			write("\\sl" + (int) (lineSpacing * scale) + "\\slmult0");
			write("{");
		} else {
			if (marginBottom > 0) {
				write("\\sa" + (int) (marginBottom * scale + 0.5));
			}
			if ((nestedWithoutText || isAfterParagraph()) && marginTop > 0) {
				write("\\sb" + (int) (marginTop * scale + 0.5));
			}
			if (indentLeft >= 0) {
				write("\\li" + (int) (indentLeft * scale + 0.5));
			}
			if (indentRight >= 0) {
				write("\\ri" + (int) (indentRight * scale + 0.5));
			}
			write("\\sl" + (int) (lineSpacing * scale) + "\\slmult0");
			write("{");
		}
		if (background != null && background.alpha == 255) {
			int index = colorIndex(background);
			// Written as a segment so a table cell can repeat it after a child table.
			writeRaw("\\cbpat" + index);
			needsSpace = true;
		}
		if (!inline) {
			write("\\widctlpar\\dbch");
			if (currentBuffer != null) {
				write("\\intbl\\itap" + currentBuffer.getNestingLevel());
			}
			if (rtl || rtlText) {
				write("\\rtlpar\\rtlch");
			}
			afterParagraph = true;
		} else {
			afterParagraph = false;
		}
		afterBlock = false;
	}

	/**
	 * Returns the 1-based number of a color and adds it to the table when it is new, in any pass.
	 * For example, the first new color gets 1, the next 2, and a repeat keeps its number.
	 */
	private int colorIndex(RgbColor color) {
		int index = 0;
		Integer colorId = (Integer) this.colorIndex.get(color.toString());
		if (colorId == null) {
			index = this.colorIndex.size() + 1;
			this.colorIndex.put(color.toString(), new Integer(index));
			colorTable +=
					"\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
		} else {
			index = colorId.intValue();
		}
		return index;
	}

	/**
	 * Both section methods produce no output in this writer.
	 */
	public void beginSection(boolean keep) {
		if (!enabled) return;
	}


	public void flushSection() {
		if (!enabled) return;
	}

	/**
	 * Pops the spacing pushed by beginParagraph; without a matching push Stack.pop throws
	 * EmptyStackException. It writes a bare "}" when a paragraph end is already there, and
	 * otherwise adds "\par}".
	 */
	public void endBlock() {
		if (!enabled) return;

		groupStack.pop();

		justified = false;

		if (endsWithParagraphEnd()) {
			write("}");
		} else {
			write("\n\\par}");
		}
		if (currentBuffer != null) {
			currentBuffer.compactText();
		}

		needsSpace = true;

		afterParagraph = false;
		afterBlock = true;
		currentFont = null;
	}

	public void endGroup() {
		if (!enabled) return;
		write("}");
		needsSpace = true;
		currentFont = null;
	}

	/**
	 * An invisible break is a bare \par; a visible one is its own empty paragraph, marked as table
	 * content when inside a buffer.
	 */
	public void writeBreak(boolean invisible) {
		if (!enabled) return;
		if (invisible) {
			write("\\par");
		} else {
			write("\n{\\pard" + (currentBuffer != null ? "\\intbl\\itap" + currentBuffer.getNestingLevel() : "") + "\\par}\n");
		}
		needsSpace = true;
		currentFont = null;
	}

	/**
	 * For an unfinished table the trailing paragraph ends are normalized before the open cell is
	 * closed.
	 */
	public void closeTables(boolean tableComplete) {
		if (!enabled) return;
		if (!tableComplete) {
			if (removeTrailing("\\par}")) {
				write("\\par}");
			}
			if (removeTrailing("\\line\\line\n}")) {
				write("}");
			}
			if (currentBuffer != null) currentBuffer.closeCell();
			needsSpace = true;
			currentFont = null;
		}
	}

	public void endTableRow() {
		if (!enabled) return;
		needsSpace = true;
		if (currentBuffer != null) currentBuffer.endRow();
	}

	/**
	 * A nested buffer's finished content goes into its parent, which becomes current again. The
	 * outermost buffer goes into the main buffer only in pass 2, plus the brace closing
	 * openParagraph's extra group, so pass 1 drops it.
	 */
	public void endNestedBlock() {
		if (!enabled) return;
		needsSpace = true;
		if (currentBuffer != null) {
			currentBuffer.finishBlock();
			if (bufferStack.size() > 0) {
				currentBuffer = (NestedBuffer) bufferStack.pop();
			} else {
				if (writeMode == 2) {
					buffer.append(currentBuffer.toString() + "}\n");
				}
				currentBuffer = null;
			}
		}
		afterParagraph = false;
		afterBlock = true;
		currentFont = null;
	}

	/**
	 * Written as segments so a table cell can repeat them; Justify also sets the flag that
	 * writeLineBreak reads.
	 */
	public void setAlignment(TextAlign align) {
		if (!enabled) return;
		if (align != null) {
			if (align == TextAlign.Left) {
				writeRaw("\\ql");
			} else if (align == TextAlign.Right) {
				writeRaw("\\qr");
			} else if (align == TextAlign.Center) {
				writeRaw("\\qc");
			} else if (align == TextAlign.Justify) {
				writeRaw("\\qj");
				justified = true;
			}
		}
	}

	public void setVerticalAlign(String s) {
		if (!enabled) return;
		if (s != null) {
			// Both "center" and "middle" map to centred cell alignment; other words write nothing.
			if (s.equals("center") || s.equals("middle")) {
				writeRaw("\\tsvertalc");
			} else if (s.equals("top")) {
				writeRaw("\\tsvertalt");
			} else if (s.equals("bottom")) {
				writeRaw("\\tsvertalb");
			}
		}
	}


	/**
	 * This method makes current writer enabled
	 */
	public void enable() {
		this.enabled = true;
	}

	/**
	 * This method disables current writer
	 */
	public void disable() {
		this.enabled = false;
	}

	public void reset() {
	}

	/**
	 * write sets needsSpace again after the break.
	 */
	public void writePageBreak() {
		if (!enabled) return;
		needsSpace = false;
		write("\\page\n");
	}

	public int getListLevel() {
		return listLevel;
	}

	public int getIndentLevel() {
		return indentLevel;
	}

	public boolean supportsClipping() {
		return false;
	}


	public RgbColor getForegroundColor() {
		return foregroundColor;
	}

	/**
	 * Only fully opaque colors are written; null or translucent ones are ignored.
	 */
	public void setBackgroundColor(RgbColor color) {
		if (!enabled) return;
		if (color == null || color.alpha != 255) return;

		int index = colorIndex(color);
		writeRaw("\\cb" + index);
		needsSpace = true;
	}


	public void setForegroundColor(RgbColor color) {
		if (!enabled) return;
		if (color == null || color.alpha != 255) return;

		int index = colorIndex(color);
		writeRaw("\\cf" + index);
		// Kept so writeListItem can apply the current text color to list paragraphs.
		foregroundCommand = "\\cf" + index;
		needsSpace = true;

		foregroundColor = color;
	}


	public void setBorderColor(RgbColor color) {
		if (!enabled) return;
		if (color == null || color.alpha != 255) return;

		int index = colorIndex(color);
		writeRaw("\\brdrcf" + index);
		needsSpace = true;

		foregroundColor = color;
	}

	/**
	 * A null color while a highlight is active is written as white and clears backgroundColor. A
	 * translucent color writes nothing but is still kept as white.
	 */
	public void setHighlightColor(RgbColor color) {
		if (!enabled) return;
		boolean resetColor = false;
		if (color == null && backgroundColor != null) {
			color = RgbColor.fromName("white");
			resetColor = true;
		}
		if (color == null) return;
		if (color.alpha == 255) {
			int index = colorIndex(color);
			writeRaw("\\chcbpat" + index);
			needsSpace = true;
		} else {
			color = RgbColor.fromName("white");
		}
		if (resetColor) {
			backgroundColor = null;
		} else {
			backgroundColor = color;
		}
	}

	/**
	 * Fills the color table only in pass 1, numbering colors the same way as colorIndex, so table
	 * cells in pass 2 can find their shading.
	 */
	public void registerColor(RgbColor color) {
		if (writeMode != 1 || !enabled) return;
		if (color != null && color.alpha == 255) {
			Integer id = (Integer) colorIndex.get(color.toString());
			if (id == null) {
				int index = colorIndex.size() + 1;
				colorIndex.put(color.toString(), new Integer(index));
				colorTable +=
						"\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
			}
		}
	}


	/**
	 * Repeats the last font, style and size commands, for example at the start of a new cell.
	 */
	public void writeCurrentFont() {
		if (!enabled) return;
		if (fontCommand != null) {
			writeRaw(fontCommand);
		}
	}

	/**
	 * Maps generic family names to concrete fonts and registers each family once. Commands are
	 * written only when the font differs from currentFont. The size in half-points is (int)(size *
	 * scale / 20) * 2: for example, size 12 at scale 10 gives \fs12. Styles outside the four
	 * listed cases write no bold or italic change.
	 */
	public void setFont(FontCacheEntry font) {
		if (!enabled) return;
		Font f = font.getFont();
		String name = f.getFamily(Locale.ENGLISH);
		if (name.equalsIgnoreCase("serif")) {
			name = "Times New Roman";
		} else if (name.equalsIgnoreCase("sanserif") || name.equalsIgnoreCase("sansserif")) {
			name = "Arial";
		}
		int index = 0;
		Integer fontId = (Integer) fontIndex.get(name);
		if (fontId == null) {
			index = fontIndex.size() + 1;
			fontIndex.put(name, new Integer(index));
			fontTable += "{\\f" + index + " " + name + ";}";
		} else {
			index = fontId.intValue();
		}
		if (currentFont == null || !currentFont.equals(f)) {
			writeRaw("\\f" + index);
			fontCommand = "\\f" + index;
			switch (font.style) {
				case Font.BOLD:
					writeRaw("\\b\\i0");
					fontCommand += "\\i0\\b";
					break;
				case Font.ITALIC:
					writeRaw("\\i\\b0");
					fontCommand += "\\i\\b0";
					break;
				case Font.BOLD | Font.ITALIC:
					writeRaw("\\b\\i");
					fontCommand += "\\i\\b";
					break;
				case Font.PLAIN:
					writeRaw("\\i0\\b0");
					fontCommand += "\\i0\\b0";
					break;
			}
			writeRaw("\\fs" + (int) ((f.getSize() * scale / 20)) * 2);
			fontCommand += "\\fs" + (int) ((f.getSize() * scale / 20)) * 2;
		}
		currentFont = f;
		needsSpace = true;
	}

	/**
	 * Same as setFont, but keyed by the font's full name rather than its family, and taking the
	 * style from the Font itself.
	 */
	public void setFontStyle(Font font) {
		if (!enabled) return;
		String name = font.getFontName(Locale.ENGLISH);
		if (name.equalsIgnoreCase("serif")) {
			name = "Times New Roman";
		} else if (name.equalsIgnoreCase("sanserif")) {
			name = "Arial";
		}
		if (font != null) {
			int index = 0;
			Integer fontId = (Integer) fontIndex.get(name);
			if (fontId == null) {
				index = fontIndex.size() + 1;
				fontIndex.put(name, new Integer(index));
				fontTable += "{\\f" + index + " " + name + ";}";
			} else {
				index = fontId.intValue();
			}
			if (currentFont == null || !currentFont.equals(font)) {
				writeRaw("\\f" + index);
				fontCommand = "\\f" + index;
				switch (font.getStyle()) {
					case Font.BOLD:
						writeRaw("\\b\\i0");
						fontCommand += "\\b\\i0";
						break;
					case Font.ITALIC:
						writeRaw("\\i\\b0");
						fontCommand += "\\i\\b0";
						break;
					case Font.BOLD | Font.ITALIC:
						writeRaw("\\b\\i");
						fontCommand += "\\b\\i";
						break;
					case Font.PLAIN:
						writeRaw("\\i0\\b0");
						fontCommand += "\\i0\\b0";
						break;
				}
				writeRaw("\\fs" + (int) ((font.getSize() * scale / 20)) * 2);
				fontCommand += "\\fs" + (int) ((font.getSize() * scale / 20)) * 2;
			}
			currentFont = font;
			needsSpace = true;
		}
	}

	private ClipRect clipRegion;

	/**
	 * The clip region is only recorded and logged; supportsClipping reports false and no output
	 * changes.
	 */
	public void setClip(int x, int y, int width, int height) {
		if (!enabled) return;
		logCache.log((short) 256, "set clip " + x + " " + y + " " + width + " " + height);
		clipRegion = new ClipRect(x, y, width, height);
	}

	public ClipRect getClip() {
		return clipRegion;
	}

	/**
	 * Embeds the image bytes as hex. Integer.toHexString on a negative byte gives eight digits, so
	 * only the last two are kept: for example, -128 becomes "80", and 10 becomes "0a" after
	 * padding. A line break follows every 64 bytes. Unlisted image types and inactive writing
	 * return false.
	 */
	public boolean writePngImage(byte[] data, int xPos, int yPos, int width, int height, ImageType imageType) {
		logCache.log((short) 256, "embed PNG/JPG image " + width + " " + height);
		if (writeMode != 2 || !enabled) return false;
		String fileType = "gif";
		switch (imageType) {
			case GIF:
				fileType = "png";
				break;
			case JPEG:
				fileType = "jpeg";
				break;
			case PNG:
				fileType = "png";
				break;
			case PNGE:
				fileType = "png";
				break;
			default:
				return false;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			String s = Integer.toHexString(data[i]);
			if (s.length() == 1) s = "0" + s;
			if (s.length() > 2) s = s.substring(s.length() - 2);
			sb.append(s);
			if (i % 64 == 63) sb.append('\n');
		}
		write("\n{\\*\\shppict{\\pict\\" + fileType +
				"blip\\picw" + width + "\\picwgoal" + (int) (width * scale + 0.5) +
				"\\pich" + height + "\\pichgoal" + (int) (height * scale + 0.5) +
				"\n");
		write(sb.toString());
		write("}}\n");
		// Flushing right away prints the large hex block at once; inside a table it is already in
		// the nested buffer, so only the main buffer is affected.
		flushBuffer();
		needsSpace = false;
		return true;
	}

	/**
	 * In raster mode the pixels are re-encoded as a metafile, with \picw and \pich in pixels and
	 * the goal sizes scaled to twips; otherwise the original bytes are embedded. Inactive writing
	 * returns false.
	 */
	public boolean drawImage(ImageData imageData, int xPos, int yPos, int width, int height, boolean forceToProcess)
	throws ForcedTerminationException {
		if (writeMode != 2 || !enabled) return false;
		if (rasterImages || forceToProcess) {
			try {
				int pixelWidth = imageData.getWidth();
				int pixelHeight = imageData.getHeight();
				logCache.log((short) 256, "draw image " + pixelWidth + " " + pixelHeight);
				WmfEncoder wmfEncoder = new WmfEncoder();
				wmfEncoder.encode(imageData.getPixels(), pixelWidth, pixelHeight);
				byte[] data = wmfEncoder.getBytes();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < data.length; i++) {
					String s = Integer.toHexString(data[i]);
					if (s.length() == 1) s = "0" + s;
					if (s.length() > 2) s = s.substring(s.length() - 2);
					sb.append(s);
					if (i % 64 == 63) sb.append('\n');
				}
				write("\n{{\\pict\\wmetafile8" +
						"\\picw" + pixelWidth + "\\picwgoal" + (int) (width * scale + 0.5) +
						"\\pich" + pixelHeight + "\\pichgoal" + (int) (height * scale + 0.5) +
						"\n");
				write(sb.toString());
				write("}}\n");
				flushBuffer();
				needsSpace = false;
			} catch (MatchResult xc) {
			}
		} else {
			return writePngImage(imageData.getData(), xPos, yPos, width, height, imageData.getType());
		}
		return true;
	}

	public void drawString(String word, int xPos, int yPos) {
		if (!enabled) return;
		if (word == null || "".equals(word)) return;
		logCache.log((short) 256, "draw string [" + word + "] " + yPos);
		writeText(word);
		// escapeRtf keeps a newline as plain text, which RTF does not render, so a trailing
		// newline also writes an explicit \line.
		if (word.charAt(word.length() - 1) == '\n') {
			write("\\line");
		}
	}

	public void drawChars(char chars[], int offset, int length, int xPos, int yPos) {
		if (!enabled) return;
		String str = new String(chars, offset, length);
		writeText(str);
	}

	public RgbColor getBackgroundColor() {
		return backgroundColor;
	}

	public boolean canDrawRect(int width, int height) {
		return true;
	}


	public int getListIndent() {
		return 0;
	}

	/**
	 * Only a page break is written; the size, title and header or footer arguments are ignored.
	 */
	public void writeNewPage(int subPage, int pageWidth, String documentTitle, String pageTitle, boolean showBreak,
	                         String headerContent, String footerContent) {
		writePageBreak();
	}

	public void noteOffset(int offset) {
	}


	/**
	 * Writes a line break; in justified text a new paragraph with contextual spacing is used instead
	 */
	public void writeLineBreak() {
		if (justified) {
			write("\\par\\contextualspace");
		} else {
			write("\\line");
		}
	}

	/**
	 * Cleared by the next beginParagraph, so it only protects leading spaces until then.
	 */
	public void markKeepLine() {
		keepLine = true;
	}

}
