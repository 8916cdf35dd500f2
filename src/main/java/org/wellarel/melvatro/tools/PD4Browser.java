package org.wellarel.melvatro.tools;

import com.melvatro.Dimensions;
import com.melvatro.ForcedTerminationException;
import com.melvatro.InvokeException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.ProgressListener;
import com.melvatro.fonts.FontCache;
import com.melvatro.util.ColorUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.wellarel.melvatro.PD4Constants;
import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.PD4PageMark;

/**
 * PD4Browser is an end user application for testing PDF rendering
 */
@SuppressWarnings("all")
public class PD4Browser extends JFrame implements HyperlinkListener {

	/**
	 * Sentinel for ProgressMeter.stamp: a negative value means no progress callback has arrived
	 * yet, so the first callback becomes time zero.
	 */
	private static final long unsetLong = -1L;
	private static final String falseValue = "false";
	private static final String melvatroPrefix = "melvatro";
	private static final String filePrefix = "file:";
	private static final String httpsPrefix = "https://";
	private static final String httpPrefix = "http://";
	/**
	 * Base name passed to renderAsImages. renderPage builds the PNG file names from the same
	 * value, so the two must stay in step.
	 */
	private static final String renderImageName = melvatroPrefix+"render";
	private static final String demoUrl = "https://demo.example/demo";
	private static final String busyGifPath = "/resources/busy.gif";
	/**
	 * When set through setTTF, this path wins over the converter's fontsDir, both in renderPage
	 * and in renderDocument.
	 */
	private static String ttfPath;
	private static final String fontFamily = "Tahoma";
	private static final Font buttonFont = new Font(fontFamily, Font.PLAIN,
			11);
	private static final Font rulerFont = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * configuration properties
	 */
	private static File configFile;

	/**
	 * prevent repeated rendering
	 */
	private static boolean rendering, renderPending;

	/**
	 * input fields
	 */
	private JComboBox urlBox, formatBox;

	/**
	 * converter worker/helper
	 */
	private transient PD4Converter converter;

	/**
	 * rendered content display component
	 */
	private JLabel picture;

	/**
	 * legacy API instance, its cache is cleared after rendering
	 */
	private static MELVATRO cacheMelvatro;
	
	/**
	 * rendering melvatro instance
	 */
	static com.melvatro.MELVATRO currentMelvatro;

	/**
	 * status elements
	 */
	private StatusLabel renderStatus;
	/**
	 * Viewport host. BusyTask swaps busyPanel in and back out, the fonts tool puts fontsPanel
	 * here, and the rulers read its width and scroll offset.
	 */
	JScrollPane scrollPane;
	/**
	 * White panel with the animated busy image. BusyTask shows it while an operation is running.
	 */
	private JPanel busyPanel;
	private JLabel cursorLabel;
	JLabel pageLabel;
	private StatusLabel formatLabel;
	private StatusLabel versionLabel;
	private JPanel infoPanel;
	/**
	 * Static, so the static ProgressMeter and onRenderCancelled can reach it. It is null in
	 * command-line mode, where no GUI is built.
	 */
	private static Progress progress;
	/**
	 * Static because Progress.updateBar shows and hides it together with the bar.
	 */
	private static StopButton stopButton;
	private StatusLabel marginsLabel;
	private String marginsText;
	/**
	 * Viewport pixels per page unit, computed by renderPage as viewport width divided by page
	 * width. The mouse listener and StatusLabel use it to turn page margins into pixel offsets.
	 */
	private float scale;
	/**
	 * pageIndex is zero-based. pageCount starts at 1 and is replaced after each render with the
	 * page total the renderer reports. The prev and next buttons keep pageIndex within 0 to
	 * pageCount-1.
	 */
	int pageIndex, pageCount = 1;
	/**
	 * Margins of the page currently shown, as the renderer reports them for that page. The
	 * mouse-motion listener subtracts their scaled left and top values from the cursor position.
	 */
	private PageMargins pageMargins;
	/**
	 * Value of the jar.folder entry, read back from the fonts text when the filter button rebuilds
	 * the panel. It goes into the generated trailer so a user's choice survives regeneration.
	 */
	private String jarFolder;
	boolean renderSuspended;
	private static final String jarFolderKey = "jar.folder";
	private JPanel fontsPanel;

	/**
	 * Building the converter loads the configuration file right away, so every converter field
	 * read by initGUI already holds saved or default values.
	 */
	public PD4Browser() {
		converter = new PD4Converter();
	}

	/**
	 * Stores a fonts configuration path that overrides the one from the properties file for every
	 * later render.
	 */
	public static void setTTF(String path) {
		ttfPath = path;
	}

	/**
	 * uses properties to populate url box
	 */
	private void loadHistory() {
		// Restores up to ten history entries, history.0 to history.9, inserting each at its own
		// index so the saved order stays intact. Reading stops at the first missing key. When even
		// history.0 is missing, the demo URL becomes the only entry.
		for (int i = 0; i < 10; i++) {
			String path = converter.props.getProperty("history."+i);
			if (path != null) {
				urlBox.insertItemAt(path, i);
			} else {
				if (i == 0) {
					urlBox.insertItemAt(demoUrl, 0);
				}
				break;
			}
		}
		// Restores the saved format selection by index. This needs initGUI to have filled
		// formatBox first. A non-numeric value throws out to showGUI's catch.
		formatBox.setSelectedIndex(Integer.parseInt(converter.props
				.getProperty("render.format.selection", "0")));
	}

	/**
	 * Reads a PNG from the /resources/ classpath folder and smooth-scales it to the requested
	 * pixel size. Example: folder.png is scaled to 20x20 for the open button.
	 */
	private ImageIcon loadScaledIcon(String name, int width, int height)
			throws IOException {
		BufferedImage src = ImageIO.read(getClass().getResourceAsStream(
				"/resources/"+name));
		Image dest = src.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		return new ImageIcon(dest);
	}

	/**
	 * app GUI
	 */
	@SuppressWarnings("serial")
	public void initGUI() {
		// Every widget is built inside one try, so any failure here, such as a missing icon
		// resource, is printed and leaves a partly built window rather than stopping the program.
		try {
			// Closing the window goes through exitApp, which saves the URL history, the format
			// choice, the window bounds and the settings before exiting.
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					exitApp();
				}
			});
			setTitle("MELVATRO Converter "+MELVATRO.getVersion());

			// Main window content
			getContentPane().setLayout(new BorderLayout(0, 0));

			// URL Bar
			JPanel urlBar = new JPanel(new GridBagLayout());
			getContentPane().add("North", urlBar);
			// button
			final PD4Browser.ButtonListener listener = new PD4Browser.ButtonListener() {
				public void mouseClicked(MouseEvent ev) {
					openLocalFile();
				}
			};
			LabelButton openButton = new LabelButton(
					loadScaledIcon("folder.png", 20, 20), true, 32, 24, listener);
			openButton.setToolTipText("Open local file...");
			urlBar.add(openButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 0), 0, 0));

			// url box
			urlBox = new JComboBox();
			urlBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onUrlAction(evt);
				}
			});
			// The rulers are painted by hand, so they are repainted when the drop-down closes to
			// clear anything the popup left over them.
			urlBox.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
					scrollPane.getColumnHeader().repaint();
					scrollPane.getRowHeader().repaint();
				}

				public void popupMenuCanceled(PopupMenuEvent ev) {
				}
			});
			urlBox.setEditable(true);
			urlBox.setAutoscrolls(true);
			// Selecting all text on focus makes typing replace the whole URL instead of inserting
			// into it.
			urlBox.getEditor().getEditorComponent()
					.addFocusListener(new FocusListener() {
						public void focusLost(java.awt.event.FocusEvent evt) {
						}

						public void focusGained(FocusEvent evt) {
							JTextField editor = (JTextField) urlBox.getEditor()
									.getEditorComponent();
							editor.selectAll();
						}
					});
			urlBar.add(urlBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 5, 0), 0, 0));
			urlBox.requestFocus();
			urlBox.requestFocusInWindow();
			LabelButton reloadButton = new LabelButton(loadScaledIcon("reload.png",
					14, 14), true, 24, 24, new ButtonListener() {
				public void mouseClicked(MouseEvent ev) {
					renderNow();
				}
			});
			urlBar.add(reloadButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));

			// render format box
			formatBox = new JComboBox();
			formatBox.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
					scrollPane.getColumnHeader().repaint();
					scrollPane.getRowHeader().repaint();
				}

				public void popupMenuCanceled(PopupMenuEvent ev) {
				}
			});
			// Each item is inserted at index 0, so the final order is PDF, DOCX, RTF and index 0
			// is PDF. The saved render.format.selection is an index, so changing this order
			// changes what a saved value selects.
			formatBox.insertItemAt(" RTF", 0);
			formatBox.insertItemAt(" DOCX", 0);
			formatBox.insertItemAt(" PDF", 0);
			formatBox.setSelectedIndex(0);
			formatBox.setFont(buttonFont);
			formatBox.setPreferredSize(new Dimension(60, 22));
			formatBox.setFocusable(false);
			urlBar.add(formatBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 0), 0, 0));

			// render button
			JButton renderButton = new JButton();
			renderButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// The leading space in each item is ignored by matching a substring. The three
					// checks are independent, but each item contains only one format name, so one
					// export starts per click.
					String format = (String) formatBox.getSelectedItem();
					if (format.indexOf("PDF") >= 0) {
						startPdfRender();
					}

					if (format.indexOf("RTF") >= 0) {
						startRtfRender();
					}

					if (format.indexOf("DOCX") >= 0) {
						startDocxRender();
					}
				}
			});
			renderButton.setText("Render");
			renderButton.setPreferredSize(new Dimension(80, 24));
			renderButton.setFocusPainted(false);
			renderButton.setFocusable(false);
			renderButton.setFont(buttonFont);
			urlBar.add(renderButton, new GridBagConstraints(4, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			// picture
			picture = new ScrollablePicture();
			picture.setBackground(new Color(250, 250, 250));
			picture.addMouseMotionListener(new MouseMotionListener() {
				private int mouseX, mouseY;

				// Shows the cursor position relative to the page content origin. Example: left
				// margin 28.35 at scale 2 gives (int)56.7 = 56, so mouse x 100 shows as 44.
				public void mouseMoved(MouseEvent evt) {
					mouseX = evt.getX()
							- (int) (pageMargins.left*scale);
					mouseY = evt.getY()
							- (int) (pageMargins.top*scale);
					cursorLabel.setText(mouseX+", "+mouseY);
				}

				// While dragging, the start point is the last position seen by mouseMoved, which
				// is already margin-relative. So the width is the current x minus that start minus
				// the margin. Example: start stored as 44 with margin 56, dragged to x 200:
				// 200-44-56 = 100 wide.
				public void mouseDragged(MouseEvent evt) {
					cursorLabel.setText(mouseX+", "+mouseY
							+" "
							+ ((evt.getX() - mouseX) - (int) (pageMargins.left*scale))
							+ "x"
							+ ((evt.getY() - mouseY) - (int) (pageMargins.top*scale)));
				}
			});

			// The page image is sized to the viewport width, so only vertical scrolling is
			// offered.
			scrollPane = new JScrollPane(picture,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			// The rulers draw using the current scroll offset, so every viewport change, including
			// scrolling, repaints both of them.
			scrollPane.getViewport().addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent ce) {
					scrollPane.getColumnHeader().repaint();
					scrollPane.getRowHeader().repaint();
				}
			});

			scrollPane.setOpaque(false);
			picture.setOpaque(true);

			Ruler xRuler = new Ruler();
			VRuler yRuler = new VRuler();
			scrollPane.setColumnHeaderView(xRuler);
			scrollPane.setRowHeaderView(yRuler);
			// Empty padding on the outside, then the hand-drawn ShadowBorder around the page area.
			scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5,5,0,5),
															new ShadowBorder()));

			getContentPane().add("Center", scrollPane);

			// status bar
			JPanel statusBar = new JPanel();
			// add margins
			statusBar.setBorder(new EmptyBorder(2, 0, 4, 0));
			// Column 0 carries all the extra width (weight 1.0), so the info panel stretches and
			// the other status cells keep their preferred sizes.
			GridBagLayout sLayout = new GridBagLayout();
			sLayout.rowHeights = new int[] {13, 0};
			sLayout.columnWeights = new double[] {1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			sLayout.rowWeights = new double[] {0.0, Double.MIN_VALUE};
			statusBar.setLayout(sLayout);

			// mid panel, render method area
			infoPanel = new JPanel();
			infoPanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY));
			infoPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
			infoPanel.setToolTipText("");
			GridBagConstraints gbc_infoPanel = new GridBagConstraints();
			gbc_infoPanel.fill = GridBagConstraints.BOTH;
			gbc_infoPanel.anchor = GridBagConstraints.WEST;
			gbc_infoPanel.insets = new Insets(0, 3, 0, 0);
			gbc_infoPanel.gridx = 0;
			gbc_infoPanel.gridy = 0;
			statusBar.add(infoPanel, gbc_infoPanel);

			// progress bar
			progress = new Progress();
			progress.setFont(buttonFont);
			progress.setMinimumSize(new Dimension(110, 13));
			progress.setMaximumSize(new Dimension(110, 13));
			progress.setPreferredSize(new Dimension(110, 13));
			GridBagConstraints gbc_progress = new GridBagConstraints();
			gbc_progress.fill = GridBagConstraints.BOTH;
			gbc_progress.anchor = GridBagConstraints.WEST;
			gbc_progress.insets = new Insets(5, 10, 5, 0);
			gbc_progress.gridx = 1;
			gbc_progress.gridy = 0;
			statusBar.add(progress, gbc_progress);
			
			// fonts tool gui button
			LabelButton ftButton = new LabelButton("  [ Fonts Tool ]", 75, new ButtonListener() {
				public void mouseClicked(MouseEvent ev) {
					showFontsTool();
				}
			});
			GridBagConstraints gbc_ftButton = new GridBagConstraints();
			gbc_ftButton.fill = GridBagConstraints.BOTH;
			gbc_ftButton.anchor = GridBagConstraints.WEST;
			gbc_ftButton.insets = new Insets(0, 3, 0, 0);
			gbc_ftButton.gridx = 1;
			gbc_ftButton.gridy = 0;
			statusBar.add(ftButton, gbc_ftButton);
			
			// stop button
			stopButton = new StopButton(new ButtonListener() {
				@Override
				public void mouseClicked(MouseEvent ev) {
				}
			});
			GridBagConstraints gbc_stopButton = new GridBagConstraints();
			gbc_stopButton.fill = GridBagConstraints.NONE;
			gbc_stopButton.anchor = GridBagConstraints.WEST;
			gbc_stopButton.insets = new Insets(0, 0, 0, 0);
			gbc_stopButton.gridx = 2;
			gbc_stopButton.gridy = 0;
			statusBar.add(stopButton, gbc_stopButton);

			// MELVATRO version
			versionLabel = new StatusLabel();
			versionLabel.setBorder(new MatteBorder(0, 1, 0, 0, Color.LIGHT_GRAY));
			versionLabel.setForeground(Color.LIGHT_GRAY);
			versionLabel.setFont(buttonFont);
			// A temporary instance is created only to fetch the text of dump(-1024) for the
			// version label. It is cleared again right after, because renderPage reuses a non-null
			// instance and would then skip reading the document.
			currentMelvatro = new com.melvatro.MELVATRO();
			versionLabel.setText("    "+currentMelvatro.dump(-1024)+" ");
			currentMelvatro = null;
			GridBagConstraints gbc_versionLabel = new GridBagConstraints();
			gbc_versionLabel.fill = GridBagConstraints.BOTH;
			gbc_versionLabel.anchor = GridBagConstraints.WEST;
			gbc_versionLabel.insets = new Insets(0, 10, 0, 0);
			gbc_versionLabel.gridx = 3;
			gbc_versionLabel.gridy = 0;
			statusBar.add(versionLabel, gbc_versionLabel);

			// page panel
			JPanel pagePanel = new JPanel();
			pagePanel.setBorder(new MatteBorder(0, 1, 0, 1, Color.LIGHT_GRAY));
			pagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 2));
			pagePanel.setMinimumSize(new Dimension(120, 13));
			GridBagConstraints gbc_pagePanel = new GridBagConstraints();
			gbc_pagePanel.fill = GridBagConstraints.BOTH;
			gbc_pagePanel.anchor = GridBagConstraints.WEST;
			gbc_pagePanel.insets = new Insets(0, 10, 0, 0);
			gbc_pagePanel.gridx = 4;
			gbc_pagePanel.gridy = 0;
			statusBar.add(pagePanel, gbc_pagePanel);			
			
			// margins panel
			JPanel marginsPanel = new JPanel();
			marginsPanel.setBorder(new MatteBorder(0, 0, 0, 0, Color.LIGHT_GRAY));
			marginsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 2));
			GridBagConstraints gbc_marginsPanel = new GridBagConstraints();
			gbc_marginsPanel.fill = GridBagConstraints.BOTH;
			gbc_marginsPanel.anchor = GridBagConstraints.WEST;
			gbc_marginsPanel.insets = new Insets(0, 10, 0, 0);
			gbc_marginsPanel.gridx = 5;
			gbc_marginsPanel.gridy = 0;
			statusBar.add(marginsPanel, gbc_marginsPanel);
			
			// status labels
			formatLabel = new StatusLabel();
			formatLabel.setBorder(new EmptyBorder(0, 0, 3, 0));
			formatLabel.setFont(buttonFont);
			infoPanel.add(formatLabel);
			LabelButton button = new LabelButton("[ -", 16, new ButtonListener() {
				public void mouseClicked(MouseEvent ev) {
				}
			});
			infoPanel.add(button);
			renderStatus = new StatusLabel();
			renderStatus.setBorder(new EmptyBorder(0, 0, 3, 0));
			renderStatus.setFont(buttonFont);
			infoPanel.add(renderStatus);
			button = new LabelButton("+ ]", 20, new ButtonListener() {
				public void mouseClicked(MouseEvent ev) {
				}
			});
			infoPanel.add(button);
			marginsLabel = new StatusLabel();
			marginsLabel.setBorder(new EmptyBorder(0, 0, 3, 0));
			marginsLabel.setFont(buttonFont);
			infoPanel.add(marginsLabel);

			// render sizes
			if (converter.presetWidths[0] > 0) {
				JLabel bullet = new JLabel();
				bullet.setText("\u2022");
				bullet.setBorder(new EmptyBorder(0, 3, 3, 6));
				bullet.setFont(buttonFont);
				infoPanel.add(bullet);
				for (int i = 1; i <= converter.presetWidths[0]; i++) {
					button = new LabelButton("[ "+i+" ]", 22,
							new ButtonListener() {
								// All preset buttons share this code. Each button's name, set just
								// below to its preset number, tells the code which preset was
								// clicked.
								public void mouseClicked(MouseEvent ev) {
									// the preset number is the button name
									applyPreset(Integer.parseInt(source.getName()));
								}
							});
					button.setToolTipText(
							converter.presetDirs[i]+" | "+converter.presetWidths[i]+"px");
					button.setName(""+i);
					GridBagConstraints gbc_button = new GridBagConstraints();
					gbc_button.fill = GridBagConstraints.BOTH;
					gbc_button.anchor = GridBagConstraints.WEST;
					gbc_button.insets = new Insets(0, 5, 0, 0);
					gbc_button.gridx = 1;
					gbc_button.gridy = 0;
					infoPanel.add(button, gbc_button);
				}
			}
			
			// prev/next button
			button = new LabelButton("[ << ", 30, new ButtonListener() {
					public void mouseClicked(MouseEvent ev) {
						// Only pageIndex changes here. renderPage keeps the current instance, so
						// the document is not read again. It just renders the new page range on
						// the event thread.
						if (pageIndex > 0) {
							pageIndex--;
							try {
								renderPage();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			pagePanel.add(button);

			pageLabel = new JLabel();
			pageLabel.setText((pageIndex+1)+" of "+(pageCount+0));
			pageLabel.setBorder(new EmptyBorder(0, 0, 3, 0));
			pageLabel.setFont(buttonFont);
			pagePanel.add(pageLabel);
			
			// prev/next button
			button = new LabelButton(" >> ]", 30, new ButtonListener() {
					public void mouseClicked(MouseEvent ev) {
						// Moves forward only while another page exists, using the page count from
						// the last render.
						if (pageIndex < pageCount-1) {
							pageIndex++;
							try {
								renderPage();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			pagePanel.add(button);

			// cursor
			cursorLabel = new JLabel();
			cursorLabel.setText("");
			cursorLabel.setMinimumSize(new Dimension(120, 17));
			cursorLabel.setPreferredSize(new Dimension(120, 17));
			cursorLabel.setBorder(new EmptyBorder(0, 0, 3, 0));
			cursorLabel.setFont(buttonFont);
			marginsPanel.add(cursorLabel);
			getContentPane().add(statusBar, "South");

			// busy panel
			busyPanel = new JPanel();
			busyPanel.setBackground(Color.white);
			busyPanel.setLayout(new BorderLayout());
			URL imageURL = this.getClass().getResource(busyGifPath);
			ImageIcon busyImg = new ImageIcon(imageURL);
			busyPanel.add(new JLabel(busyImg), "Center");

			// frame
			this.setSize(new Dimension(converter.windowWidth,
					converter.windowHeight));

			// set window position
			Rectangle sysBounds = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration().getBounds();
			int winX, winY;
			// A saved position of -1 means none was stored, so the window is centered. Example: a
			// 1920x1080 screen at 0,0 with a 780x580 window gives x 570 and y 250.
			if (converter.windowX == -1 || converter.windowY == -1) {
				// center if no previous settings
				winX = sysBounds.x+(sysBounds.width-converter.windowWidth)/2;
				winY = sysBounds.y
						+(sysBounds.height-converter.windowHeight)/2;
			} else {
				winX = converter.windowX;
				winY = converter.windowY;
				// The width is capped at the screen width. When the right edge would pass the
				// screen edge, x is pulled left. Example: x 1500 and width 800 on a 1920 screen
				// give (1500-380)/2 = 560.
				if (converter.windowWidth > sysBounds.width) {
					converter.windowWidth = sysBounds.width;
				}
				if (winX+converter.windowWidth > sysBounds.width) {
					winX = (winX-(winX+converter.windowWidth-sysBounds.width))/2;
				}
			}
			this.setLocation(winX, winY);
			this.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent evt) {
					refreshStatus();
				}

				public void componentResized(ComponentEvent evt) {
					// Below an 850-pixel viewport the version text is hidden to leave room for the
					// other status cells.
					if (scrollPane.getViewport().getWidth() < 850) {
						versionLabel.setVisible(false);
					} else {
						versionLabel.setVisible(true);
					}

					// testTermination throws once a render has been force-stopped. In that case
					// the status is refreshed and no new render is started from the dead instance.
					if (currentMelvatro != null) {
						try {
							currentMelvatro.testTermination();
						} catch (Exception e) {
							// forced termination, current melvatro instance is no longer viable
							refreshStatus();
							return;
						}
					}
					// The HTML layout width depends on the viewport width, so every resize renders
					// the current page again.
					try {
						renderPage();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Recomputes the HTML width shown in the status bar in the same way renderPage
				// does, without rendering. Example: viewport 800 and page width 400 give scale 2.
				// Side margins totalling 20 then give 800-40 = 760.
				protected void refreshStatus() {
					int width = scrollPane.getViewport().getWidth();

					PageMargins margins;
					if (converter.marginUnits.equals("mm")) {
						margins = new PageMargins(converter.leftMargin, converter.topMargin,
								converter.rightMargin, converter.bottomMargin, Dimensions.Units.MM);						
					} else {
						margins = new PageMargins(converter.leftMargin, converter.topMargin,
								converter.rightMargin, converter.bottomMargin, Dimensions.Units.PT);
					}

					PageSize pageSize = null;
					try {
						// The page format name, such as A4, is resolved by reflection to a
						// PageSize field with that name. An unknown name throws, is printed, and
						// leaves pageSize null, so the method returns without an update.
						pageSize = (PageSize) PageSize.class.getField(converter.pageFormat).get(currentMelvatro);
						if (converter.landscape) {
							pageSize = pageSize.rotate();
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}

					if (pageSize == null) {
						return;
					}

					float scale = width/pageSize.width;
					int htmlWidth = width-(int) ((margins.left+margins.right)*scale);
					renderStatus.updateStatus(width, htmlWidth, converter.pageFormat);
				}
			});
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * open local file
	 */
	final void openLocalFile() {
		// Repaints the rulers before the modal dialog opens, then starts browsing in the last
		// folder used. On approval the folder is remembered and the file's URL is added or
		// selected at the top of the history.
		scrollPane.getColumnHeader().repaint();
		scrollPane.getRowHeader().repaint();
		JFileChooser fc = new JFileChooser(converter.lastOpenedDir);
		fc.setFileFilter(new HtmlFilter());
		int returnVal = fc.showOpenDialog(PD4Browser.this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			converter.lastOpenedDir = fc.getCurrentDirectory();
			try {
				selectUrl((fc.getSelectedFile().toURL().toString()), true);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * asks for the fonts mapping file or fonts jar file to save to
	 * 
	 * @param jar
	 */
	private File chooseFontFile(boolean jar) {
		// Opens a save dialog filtered to .jar or to .properties/.ini files, with pdffonts.jar or
		// pd4fonts.properties suggested as the name. Returns null when the user cancels.
		scrollPane.getColumnHeader().repaint();
		scrollPane.getRowHeader().repaint();
		JFileChooser fc = new JFileChooser(converter.lastFontsDir);
		fc.setFileFilter(new PropsFilter(jar));
		if (jar) {
			fc.setSelectedFile(new File("pdffonts.jar"));			
		} else {
			fc.setSelectedFile(new File("pd4fonts.properties"));
		}
		int returnVal = fc.showSaveDialog(PD4Browser.this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		}
		return null;
	}

	/**
	 * font files location
	 */
	private void chooseFontDirectory() {
		// Lets the user pick a folder of font files. On cancel, lastFontsDir keeps its old value,
		// which may be null, and buildFontsPanel then generates no mapping lines.
		scrollPane.getColumnHeader().repaint();
		scrollPane.getRowHeader().repaint();
		JFileChooser fc = new JFileChooser(converter.lastFontsDir);
		fc.setDialogTitle("Select Font Directory");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		int returnVal = fc.showOpenDialog(PD4Browser.this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			converter.lastFontsDir = fc.getSelectedFile();
		}
	}

	/**
	 * Writes the first ten history items as history.0 onward, then the format index, then all
	 * converter settings together with the window bounds and the viewport width. It ends the JVM.
	 */
	private void exitApp() {
		// put url history into props array
		for (int i = 0; i < 10 && i < urlBox.getItemCount(); i++) {
			String item = (String) urlBox.getItemAt(i);
			converter.props.setProperty("history."+i, item);
		}
		converter.props.setProperty("render.format.selection",
				""+formatBox.getSelectedIndex());
		converter.saveProperties(this.getBounds(), scrollPane.getViewport()
				.getWidth());
		System.exit(0);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void onUrlAction(ActionEvent evt) {
		if ("comboBoxChanged".equals(evt.getActionCommand())) {
			int index = urlBox.getSelectedIndex();
			if (index > 0) {
				String url = (String) urlBox.getSelectedItem();
				urlBox.removeItemAt(index);
				urlBox.insertItemAt(url, 0);
				urlBox.setSelectedIndex(0);
				urlBox.repaint();
			}
			renderInBackground();
		} else if ("comboBoxEdited".equals(evt.getActionCommand())) {
			String url = (String) urlBox.getSelectedItem();
			int index = urlBox.getSelectedIndex();
			if (url.length() > 0) {
				if (!url.startsWith(httpPrefix) && !url.startsWith(httpsPrefix)
						&& !url.startsWith(filePrefix)) {
					url = httpPrefix+url;
					((JTextField) urlBox.getEditor().getEditorComponent())
							.setText(url);
					urlBox.repaint();
				}
				if (url.startsWith(filePrefix) && url.indexOf('\\') >= 0) {
					url = url.replace('\\', '/');
					((JTextField) urlBox.getEditor().getEditorComponent())
							.setText(url);
					urlBox.repaint();
				}
                for (int i = 0; i < urlBox.getItemCount(); i++) {
                    if (i != index) {
                        String existingUrl = (String) urlBox.getItemAt(i);
                        if (url.equals(existingUrl)) {
                            urlBox.removeItemAt(i);
                            break;
                        }
                    }
                }
				// Text that still does not parse as a URL is dropped silently. Otherwise it is
				// recorded at the top without changing the selection.
				try {
					new URL(url);
				} catch (MalformedURLException mue) {
					return;
				}
				selectUrl(url, false);
			}
		}
	}

	/**
	 * Adds the URL to the history if needed and selects it.
	 */
	private void loadUrl(String url) {
		selectUrl(url, true);
	}

	final void renderNow() {
		renderInBackground();
	}

	/**
	 * Progress.updateBar(1) only raises a value that is 0, so after a finished run, at 100, the
	 * bar keeps its value. The ProgressMeter built by renderPage for a new instance is what drops
	 * it back to 0.
	 */
	private void renderInBackground() {
		renderSuspended = false;
		progress.updateBar(1, ""); // anything to reset progress bar
		// loadPage runs on a new thread. The busy panel covers the viewport until the picture is
		// put back.
		new BusyTask(picture, new IndeterminateOperation() {
			public void run() {
				try {
					loadPage();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Applies preset i: its folder becomes the open-file folder, the window takes its width, and
	 * its label, page format, margins and orientation replace the current ones. A non-null label
	 * is also set as the creator and producer system properties for later documents.
	 */
	private void applyPreset(int i) {
		converter.lastOpenedDir = new File(converter.presetDirs[i]);
		this.setSize(new Dimension(converter.presetWidths[i], (int) this
				.getSize().getHeight()));
		converter.extraText = converter.presetLabels[i];
		if (converter.presetFormats[i] != null)
			converter.pageFormat = converter.presetFormats[i];
		converter.applyMargins(converter.presetMargins[i]);
		converter.landscape = converter.presetLandscape[i];
		if (converter.extraText != null) {
			System.setProperty("melvatro.creator.application", converter.extraText);
			System.setProperty("melvatro.producer.application", converter.extraText);
		}
	}

	/**
	 * show fonts generation tool
	 */
	final void showFontsTool() {
		// A new fontsPanel is created for each opening. BusyTask shows the busy panel while
		// refreshFontsTool runs, then puts the new fontsPanel in the viewport.
		renderSuspended = false;
		if (this.fontsPanel != null) {
			this.fontsPanel.removeAll();
		}
		this.fontsPanel = new JPanel();
		new BusyTask(this.fontsPanel, new IndeterminateOperation() {
			public void run() {
				try {
					refreshFontsTool();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clears the page image, asks for the font folder, then builds the tool panel for that folder.
	 */
	protected void refreshFontsTool() throws IOException {
		picture.removeAll();
		picture.setIcon(null);

		chooseFontDirectory();
		buildFontsPanel();
	}

	/**
	 * Parses the edited properties text into a key-sorted Properties object. Only the text
	 * argument is read.
	 */
	private Properties parseProperties(File file, String text, File fontsDir) throws IOException {
		Properties props = newSortedProperties();
		props.load(new StringReader(text));
		return props;
	}

	/**
	 * On runtimes where ColorUtil reports Java below 1.5, a plain Properties is returned.
	 * Otherwise keys(), keySet() and entrySet() are overridden to return keys in sorted order. Any
	 * code that walks the keys, including store, then produces key-sorted output.
	 */
	private static Properties newSortedProperties() {
		if (ColorUtil.isJavaBelow15()) {
			return new Properties();
		}
		
		return new Properties() {
			@Override
			public Set<Object> keySet() {
				// A TreeSet uses natural ordering, so every key must be a String or another
				// mutually comparable type. setProperty and load only ever add Strings.
				return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
			}

			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				Set<Map.Entry<Object, Object>> entries = super.entrySet();
				Set<Map.Entry<Object, Object>> s = new LinkedHashSet<Map.Entry<Object, Object>>(entries.size());
				// Entries are sorted by their key text and copied into a LinkedHashSet, which
				// keeps that order. The result is a separate set, so removing from it leaves the
				// properties unchanged.
				for (Iterator<Map.Entry<Object, Object>> j = entries.stream().sorted(new Comparator<Map.Entry<Object, Object>>() {
					public int compare(Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2) {
						return o1.getKey().toString().compareTo(o2.getKey().toString());
					}
				}).iterator(); j.hasNext(); ) {
					s.add(j.next());
				}
				return s;
			}

			@Override
			public synchronized Enumeration<Object> keys() {
				return Collections.enumeration(new TreeSet<Object>(super.keySet()));
			}
		};
	}
	
	/**
	 * Builds the fonts tool from scratch. It adds a filter field and button, a text pane holding
	 * the mapping that FontCache generates for lastFontsDir and the filter, and Close, Use, Save
	 * Mapping File and Save As JAR buttons. The panel is then placed in the viewport. A rebuild
	 * always goes through a fresh JPanel and this method again.
	 */
	private void buildFontsPanel() throws IOException {
		fontsPanel.setBorder(new MatteBorder(50, 150, 50, 150, new Color(250, 250, 250)));
		fontsPanel.setLayout(new BorderLayout(0, 0));

		JPanel headerPanel = new JPanel(new GridBagLayout());
		fontsPanel.add(headerPanel, BorderLayout.NORTH);
		final JTextField filter = new JTextField(converter.fontFilter);
		headerPanel.add(filter, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));
		filter.setToolTipText("EXAMPLE: \"arial, cour, time\"");
		// Enter stores the filter and rebuilds synchronously on the event thread. Unlike the
		// filter button, it does not read jar.folder back from the edited text.
		filter.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ev) {
				if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
					converter.fontFilter = filter.getText();
					
					picture.setIcon(null);
					try {
						if (fontsPanel != null) {
							fontsPanel.removeAll();
						}
						fontsPanel = new JPanel();
						buildFontsPanel();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}			
		});
		final JTextPane text = new JTextPane();
		JButton filterButton = new JButton("Filter By Font File Name");
		// Runs the rebuild on a BusyTask. First it takes the jar.folder value from the edited
		// text, so the regenerated trailer keeps it.
		filterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				converter.fontFilter = filter.getText();
				
				picture.setIcon(null);
				new BusyTask(fontsPanel, new IndeterminateOperation() {
					@Override
					public void run() {
						try {
							String content = text.getText();
							Properties p = parseProperties(null, content, null);
							if (p != null) {
								jarFolder = p.getProperty(jarFolderKey);
							}

							if (fontsPanel != null) {
								fontsPanel.removeAll();
							}
							buildFontsPanel();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		headerPanel.add(filterButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));

		text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setEditable(true);
		fontsPanel.add(text);

		JPanel buttonPanel = new JPanel();
		FlowLayout fl = (FlowLayout) buttonPanel.getLayout();
		fl.setAlignment(FlowLayout.RIGHT);
		fontsPanel.add(buttonPanel, BorderLayout.SOUTH);
		final JButton closeButton = new JButton("Close");
		// Leaves the tool by putting the empty picture label back into the viewport.
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				picture.removeAll();
				picture.setIcon(null);
				scrollPane.setViewportView(picture);
			}
		});
		buttonPanel.add(closeButton);
		// The mapping is generated into memory, not into a file. Without a chosen font folder the
		// buffer stays empty and the text holds only the trailer.
		ByteArrayOutputStream fontProps = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(fontProps);
		if (converter.lastFontsDir != null) {
			FontCache.generateFontPropertiesFile(converter.lastFontsDir.toString(), 
										bos, false, converter.fontFilter, converter.debugLevel);
		}
		bos.flush();

		urlBox.setSelectedIndex(-1);
		// Appends a trailer naming the font folder. jar.folder is written commented out with
		// pdffonts as the suggested value when jarFolder is null, and active when set. Example:
		// jarFolder myfonts gives the line jar.folder=myfonts.
		text.setText(
				fontProps.toString()+
				"\n# Font files location: "+converter.lastFontsDir+
				"\n\n# SAVE AS JAR: uncomment below and specify JAR folder to store the font files."+
				"\n# Fonts from \""+(jarFolder == null ? "pdffonts" : jarFolder)+"\" folder are available via "+
				"melvatro.useTTF(\"java:"+(jarFolder == null ? "pdffonts" : jarFolder)+"\")\n"+
				(jarFolder == null ? "# "+jarFolderKey+"=pdffonts\n" : jarFolderKey+"="+jarFolder+"\n"));

		text.requestFocusInWindow();
		
		JButton useButton = new JButton("Use");
		// Saves the current text to a temporary properties file that is deleted on exit, and
		// points converter.fontsDir at it. renderPage passes fontsDir to useTTF only when it
		// creates a new instance, so the fonts apply from the next new document on.
		useButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				picture.removeAll();
				picture.setIcon(null);

				try {
					File f = File.createTempFile("pd4fonts", ".properties");
					f.deleteOnExit();
					if (f != null) {
						String content = text.getText();
						Properties p = parseProperties(f, content, converter.lastFontsDir);
						if (p != null) {
							// When the mapping file does not sit in the font folder,
							// font.dir.location records where the font files are. Example: a temp
							// file in /tmp with fonts in /home/u/fonts adds that entry.
							if (!f.getParent().equals(converter.lastFontsDir.toString())) {
								p.put("font.dir.location", converter.lastFontsDir.toString());
							}
							p.store(new FileOutputStream(f), "this is an autogenerated file. "+
									"please remove references to copyrighted fonts if any");
						}
					}
					converter.fontsDir = f.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
				scrollPane.setViewportView(picture);
			}
		});
		buttonPanel.add(useButton);
		
		JButton mappingButton = new JButton("Save Mapping File");
		// Same as Use, but writes to a file the user picks and leaves converter.fontsDir
		// untouched.
		mappingButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				picture.setIcon(null);
				try {
					File f = chooseFontFile(false);
					if (f != null) {
						String content = text.getText();
						Properties p = parseProperties(f, content, converter.lastFontsDir);
						if (p != null) {
							if (!f.getParent().equals(converter.lastFontsDir.toString())) {
								p.put("font.dir.location", converter.lastFontsDir.toString());
							}
							p.store(new FileOutputStream(f), "this is an autogenerated file. "+
									"please remove references to copyrighted fonts if any");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		buttonPanel.add(mappingButton);
		
		JButton saveAsButton = new JButton("Save As JAR");
		// Packing the JAR reads every font file, so it runs on a BusyTask. Progress is shown by
		// appending text to the pane.
		saveAsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				renderSuspended = false;
				new BusyTask(fontsPanel, new IndeterminateOperation() {
					public void run() {
						try {
							saveJar(text);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					private void saveJar(JTextPane text) throws IOException {
						picture.setIcon(null);
						try {
							File f = chooseFontFile(true);
							if (f != null) {
								String content = text.getText();
								Properties p = parseProperties(f, content, converter.lastFontsDir);
								if (p != null) {
									
									text.setText(text.getText()+"\n# Processing... ");
									
									// jar folder is used, but not stored in jar
									String dir = p.getProperty(jarFolderKey, "");
									p.remove(jarFolderKey);
									
									// store props in default location
									File props = File.createTempFile("pd4fonts", ".properties");
									props.deleteOnExit();
									FileOutputStream os = new FileOutputStream(props);
									p.store(os, "this is an autogenerated file. "+
											"please remove references to copyrighted fonts if any");
									os.close();
									
									// The manifest is started before openJar creates the output,
									// and all entries are added before jos is closed.
									JarTool jar = new JarTool();
									jar.startManifest();

									// create new jar file in chosen location
									JarOutputStream jos = jar.openJar(f.toString());
									
									// add default properties
									jar.addFile(jos, dir, props.toString(), "pd4fonts.properties");
										
									// unique font file names
									Set<String> fileNames = new HashSet<String>();
									// Mapping values are font file names relative to lastFontsDir.
									// Values ending in a .ttc_ or .TTC_ suffix refer back to one
									// collection file, so the suffix is cut. Example: fonts.ttc_2
									// becomes fonts.ttc. The set keeps each file once.
									for (Object entry : p.entrySet()) {
										String filePath = (String) ((Map.Entry<?, ?>) entry).getValue();
										int cut = filePath.lastIndexOf(".ttc_");
										if (cut > 0) {
											filePath = filePath.substring(0, cut)+".ttc";
										}
										cut = filePath.lastIndexOf(".TTC_");
										if (cut > 0) {
											filePath = filePath.substring(0, cut)+".TTC";
										}
										fileNames.add(filePath);
									}
									
									for (String filePath : fileNames) {
										// Each distinct font file is read from the font folder and
										// added to the JAR.
										jar.addFile(jos, dir, converter.lastFontsDir+"/"+filePath);
									}
									
									jos.close();
									text.setText(text.getText()+"done.");
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		buttonPanel.add(saveAsButton);

		fontsPanel.revalidate();
		scrollPane.setViewportView(fontsPanel);
		filter.requestFocusInWindow();
	}

	/**
	 * shows selected page on browser gui
	 * 
	 * @throws IOException
	 */
	private void loadPage() throws IOException {
		// Runs on a BusyTask thread. The old proxySet/proxyHost/proxyPort system properties are
		// set only when both a host and a non-zero port are configured.
		scrollPane.getColumnHeader().repaint();
		scrollPane.getRowHeader().repaint();

		if (converter.proxyHost != null && converter.proxyHost.length() != 0
				&& converter.proxyPort != 0) {
			System.getProperties().setProperty("proxySet", "true");
			System.getProperties().setProperty("proxyHost", converter.proxyHost);
			System.getProperties().setProperty("proxyPort", ""+converter.proxyPort);
		}

		String url = (String) urlBox.getSelectedItem();
		if (url == null || url.length() <= 0) {
			return;
		}

		if (!url.startsWith(httpPrefix) && !url.startsWith(httpsPrefix)
				&& !url.startsWith(filePrefix)) {
			loadUrl(httpPrefix+url);
		}

		if (!rendering) {
			// Clearing the shared instance makes renderPage build a new one and read the URL from
			// scratch, starting at page 1. If a render is already in progress, this request is not
			// queued.
			currentMelvatro = null; // new document at url
			pageIndex = 0;
			renderPage();
		}
	}

	/**
	 * Called when the library throws ForcedTerminationException. Setting the bar to 100 hides it
	 * and the stop button. Both flags are cleared so the next render is not blocked or replayed.
	 */
	protected static void onRenderCancelled() {
		System.out.println("terminated");
		progress.updateBar(Progress.MAX_PROGRESS, "cancelled");
		rendering = false;
		renderPending = false;
	}

	/**
	 * Starts writePdf on a BusyTask so the window stays responsive during the conversion.
	 */
	private void startPdfRender() {
		renderSuspended = false;
		progress.updateBar(1, ""); // anything to reset progress bar
		new BusyTask(picture, new IndeterminateOperation() {
			public void run() {
				writePdf();
			};
		});
	}

	/**
	 * Exports the selected URL to a temporary melvatro*.pdf file, created in dir.tmp when that is
	 * configured, otherwise in the system temp folder. The file is rendered at the current
	 * viewport width with both format flags false, then opened with the desktop's default
	 * application. The file is deleted when the JVM exits.
	 */
	private void writePdf() {
		String url = (String) urlBox.getSelectedItem();
		if (url == null || url.length() <= 0) {
			return;
		}

		if (!url.startsWith(httpPrefix) && !url.startsWith(httpsPrefix)
				&& !url.startsWith(filePrefix)) {
			url = httpPrefix+url;
			((JTextField) urlBox.getEditor().getEditorComponent())
					.setText(url);
			urlBox.repaint();
		}

		try {
			File tempDir = converter.tempDir == null
					? File.createTempFile(melvatroPrefix, ".pdf")
					: File.createTempFile(melvatroPrefix, ".pdf", new File(converter.tempDir));
			tempDir.deleteOnExit();
			converter.renderDocument(url, tempDir, this.scrollPane
					.getViewport().getWidth(), false, false);
			System.out.println(tempDir.getAbsolutePath());
			String absPath = tempDir.getAbsolutePath();
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(new File(absPath));
			} else {
				System.out.println("java.awt.Desktop.getDesktop().open() is not supported by the current JDK");
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
	}

	/**
	 * Same pattern as startPdfRender, for RTF output.
	 */
	private void startRtfRender() {
		renderSuspended = false;
		progress.updateBar(1, ""); // anything to reset progress bar
		new BusyTask(picture, new IndeterminateOperation() {
			public void run() {
				writeRtf();
			};
		});
	}

	/**
	 * Same pattern as startPdfRender, for DOCX output.
	 */
	private void startDocxRender() {
		renderSuspended = false;
		progress.updateBar(1, ""); // anything to reset progress bar
		new BusyTask(picture, new IndeterminateOperation() {
			public void run() {
				writeDocx();
			};
		});
	}

	/**
	 * Same flow as writePdf with a .rtf temp file. renderDocument gets rtf=true and docx=false,
	 * which selects the rtf output format.
	 */
	private void writeRtf() {
		String url = (String) urlBox.getSelectedItem();
		if (url == null || url.length() <= 0) {
			return;
		}

		if (!url.startsWith(httpPrefix) && !url.startsWith(httpsPrefix)
				&& !url.startsWith(filePrefix)) {
			url = httpPrefix+url;
			((JTextField) urlBox.getEditor().getEditorComponent())
					.setText(url);
			urlBox.repaint();
		}

		try {
			File tempDir = converter.tempDir == null ? File.createTempFile(melvatroPrefix, ".rtf")
					: File.createTempFile(melvatroPrefix, ".rtf", new File(converter.tempDir));
			tempDir.deleteOnExit();
			converter.renderDocument(url, tempDir, this.scrollPane
					.getViewport().getWidth(), true, false);
			System.out.println(tempDir.getAbsolutePath());
			String absPath = tempDir.getAbsolutePath();
			
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(new File(absPath));
			} else {
				System.out.println("java.awt.Desktop.getDesktop().open() is not supported by the current JDK");
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
	}

	/**
	 * Same flow as writePdf with a .docx temp file. renderDocument gets docx=true, which is
	 * checked before rtf.
	 */
	private void writeDocx() {
		String url = (String) urlBox.getSelectedItem();
		if (url == null || url.length() <= 0) {
			return;
		}

		if (!url.startsWith(httpPrefix) && !url.startsWith(httpsPrefix)
				&& !url.startsWith(filePrefix)) {
			url = httpPrefix+url;
			((JTextField) urlBox.getEditor().getEditorComponent())
					.setText(url);
			urlBox.repaint();
		}

		try {
			File tempDir = converter.tempDir == null ? File.createTempFile(melvatroPrefix, ".docx")
					: File.createTempFile(melvatroPrefix, ".docx", new File(converter.tempDir));
			tempDir.deleteOnExit();
			converter.renderDocument(url, tempDir, this.scrollPane
					.getViewport().getWidth(), false, true);
			System.out.println(tempDir.getAbsolutePath());
			String absPath = tempDir.getAbsolutePath();
			
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(new File(absPath));
			} else {
				System.out.println("java.awt.Desktop.getDesktop().open() is not supported by the current JDK");
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void selectUrl(String url, boolean select) {
		// URLs are matched by exact string. A new one is inserted at the top. select=false only
		// records it without selecting.
		ComboBoxModel model = urlBox.getModel();
		int index = -1;
		for (int i = 0; i < model.getSize(); i++) {
			if (url.equals(model.getElementAt(i))) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			urlBox.insertItemAt(url, 0);
			index = 0;
		}
		if (select && index != -1) {
			urlBox.setSelectedIndex(index);
		}
	}

	/**
	 * Renders the page at pageIndex of the selected URL into the picture label. The first call for
	 * a document builds and configures a renderer and reads the HTML. Later calls reuse it and
	 * only change the HTML width and the page range. The image is loaded on the event thread. The
	 * rendering flag stays set until that happens.
	 */
	final void renderPage() throws IOException {
		// shows page of HTML document at specified URL
		
		int reservedWidth = -1;
		try {
			// Re-entry guard. A call made while a render is in progress only sets renderPending.
			// Any number of such calls collapse into one extra render after the current image is
			// shown.
			if (rendering) {
				renderPending = true;
				return;
			}
			rendering = true;
			renderPending = false;
			
			long time = System.currentTimeMillis();
			int width = scrollPane.getViewport().getWidth();
			// Before the window is laid out the viewport is 0 wide. Nothing can be scaled, so the
			// flag is released and the call returns.
			if (width == 0) {
				rendering = false;
				return;
			}

			PageMargins margins;
			if (converter.marginUnits.equals("mm")) {
				margins = new PageMargins(converter.leftMargin, converter.topMargin,
						converter.rightMargin, converter.bottomMargin, Dimensions.Units.MM);						
			} else {
				margins = new PageMargins(converter.leftMargin, converter.topMargin,
						converter.rightMargin, converter.bottomMargin, Dimensions.Units.PT);
			}

			PageSize pageSize = null;
			try {
				pageSize = (PageSize) PageSize.class.getField(converter.pageFormat)
						.get(currentMelvatro);
				if (converter.landscape) {
					pageSize = pageSize.rotate();
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}

			if (pageSize == null || pageSize.width == 0) {
				rendering = false;
				return;
			}

			// Example: viewport 800 and page width 400 give scale 2. Side margins totalling 20
			// leave a reservedWidth of 800-40 = 760 pixels for the HTML layout.
			scale = ((float) width)/pageSize.width;
			reservedWidth = width-(int) ((margins.left+margins.right)*scale);

			// The status first shows a view width of 0. The full status follows once the instance
			// is known.
			renderStatus.updateStatus(0, reservedWidth, converter.pageFormat);

			String url = (String) urlBox.getSelectedItem();
			if (url != null && url.length() > 0) {
				if (!url.startsWith(httpPrefix) && !url.startsWith(httpsPrefix)
						&& !url.startsWith(filePrefix)) {
					url = httpPrefix+url;
					selectUrl(url, true);
				}

				URL urlObj = null;
				try {
					urlObj = new URL(url);
				} catch (MalformedURLException mue) {
					mue.printStackTrace(System.err);
					// A URL that still fails to parse after prefixing ends the whole application
					// with status 1.
					System.exit(1);
				}

				// Font configuration precedence: the setTTF path, then a non-blank fontsDir, then
				// null.
				String fontsConfig = null;
				if (converter.fontsDir != null
						&& converter.fontsDir.trim().length() > 0) {
					fontsConfig = converter.fontsDir;
				}
				
				if (PD4Browser.ttfPath != null) {
					fontsConfig = PD4Browser.ttfPath;
				}
				
				// drop existing renderer on hard reset
				if (currentMelvatro != null) {
					try {
						currentMelvatro.testTermination();
					} catch (Exception e) {
						// forced termination
						currentMelvatro = null;
					}
				}
				
				// initial instance, clear it later
				if (currentMelvatro == null) {
					// A new instance is set up from the converter's settings: progress meter, page
					// size, margins, kerning, ligatures, thread pool, extra styles, fonts and log
					// level. readHTML comes last, after setHtmlWidth, so the document is read with
					// the computed width.
					currentMelvatro = new com.melvatro.MELVATRO();
					currentMelvatro.monitorProgressWith(new ProgressMeter());
					currentMelvatro.setPageSize(pageSize);
					currentMelvatro.setPageMargins(margins);
					currentMelvatro.applyKerning(converter.kerning);
					currentMelvatro.enableLigatures(converter.ligatures);
					currentMelvatro.protectPhysicalUnitDimensions(converter.protectPud);
					currentMelvatro.asyncResourceLoader(converter.threadPool);
					renderStatus.updateStatus(width, reservedWidth, converter.pageFormat);
					if (converter.extraStyle != null) {
						currentMelvatro.addStyle(converter.extraStyle, true);
					}
					if (converter.tableBreaks) {
						currentMelvatro.addStyle(
								"tr, table { page-break-inside: avoid }", true);
					}
					
					if (converter.adjustToContent) {
						currentMelvatro.adjustHtmlWidth(true);
					}

					currentMelvatro.useTTF(fontsConfig, true);
					if (converter.extraStyle != null) {
						currentMelvatro.addStyle(converter.extraStyle, true);
					}

					currentMelvatro.setLogLevel(converter.debugLevel);
					
					// multicolumn
					if (converter.multicolumn != null) {
						// Multicolumn text is cols,gutter with an optional mm or pt suffix.
						// Example: 3,10mm gives 3 columns with a 10 mm gutter. 2,25 has no suffix
						// and gives gutter 25 with mm false. Text without a comma throws into the
						// catch, which prints the expected format.
						String mcString = converter.multicolumn.trim();
						int sep = mcString.indexOf(',');
						try {
							if (sep < 0) {
								throw new InvokeException("");
							}
							
							int cols = Integer.parseInt(mcString.substring(0, sep));
							String units = mcString.substring(mcString.length()-2);
							boolean mm = false;
							if ("mm".equalsIgnoreCase(units)) {
								mm = true;
								mcString = mcString.substring(0, mcString.length()-2);
							}
							if ("pt".equalsIgnoreCase(units)) {
								mcString = mcString.substring(0, mcString.length()-2);
							}
							int gutter = Integer.parseInt(mcString.substring(sep+1));
							currentMelvatro.generateMulticolumn(cols, gutter, mm);
						} catch (Exception ex) {
							System.err.println("Invalid multicolumn definition: "+
									converter.multicolumn+"\nExample: '3,10mm' or '2,25pt'");
						}
					}
					
					currentMelvatro.setHtmlWidth(reservedWidth);
					currentMelvatro.readHTML(urlObj);
				} else {
					renderStatus.updateStatus(width, reservedWidth, converter.pageFormat);
				}
				
				if (converter.debugLevel > 4) {
					System.out.println(currentMelvatro.dump(2));
				}

				// The renderer's margins for this 1-based page can differ from the configured
				// ones. When the left or right margin differs, the usable width is recomputed with
				// the same scale.
				pageMargins = currentMelvatro.getPageMargins(pageIndex+1, true);
				if (pageMargins.left != margins.left
						|| pageMargins.right != margins.right) {
					reservedWidth = width-(int) ((pageMargins.left+pageMargins.right)*scale);
				}

				// pageCount is 1 at start, so page 1 of a new document always renders. Later only
				// indices below the last reported total render.
				if (pageCount == 0 || pageIndex < pageCount) {
	                currentMelvatro.setHtmlWidth(reservedWidth);
	    
	                // renders the current page as PNG
	                currentMelvatro.outputRange(""+(pageIndex+1));
	                currentMelvatro.renderAsImages(null, renderImageName, "png24");
	    
	                // The total page count comes back as a Long in the render info.
	                pageCount = ((Long) currentMelvatro
	                        .getLastRenderInfo("melvatro.total.pages")).intValue();
	    
	                final File tempDir = new File(System.getProperty("java.io.tmpdir"));
	                // The image name depends on the page. Page 0 is written as melvatrorender.png and
	                // page 3 as melvatrorender_3.png, both in java.io.tmpdir.
	                final File pgImage = pageIndex == 0 
	                        ? new File(tempDir, renderImageName+".png")
	                        : new File(tempDir, renderImageName+"_"+pageIndex+".png");

					if (pgImage.exists()) {
						// The image is swapped on the event thread. rendering stays true until
						// then, so resizes or page turns that arrive in between become a pending
						// render.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								try {
									RandomAccessFile fi = new RandomAccessFile(pgImage
											.getAbsolutePath(), "r");
									final byte[] b = new byte[(int) fi.length()];
									fi.readFully(b);
									fi.close();
									ImageIcon icon = new ImageIcon(b);
									icon.getImage().flush();
									// so we don't get just the cached image after first render
									picture.removeAll();
									picture.setIcon(null);
									picture.setIcon(icon);
									// The flag is cleared here for a successful render. A missing
									// or unreadable PNG clears it as well.
									rendering = false;

									// Replays the one request that arrived during this render, now
									// that the flag is free again.
									if (renderPending) {
										renderPage();
									}
								} catch (IOException e) {
									rendering = false;
									e.printStackTrace();
								}
							}
						});
					} else {
						rendering = false;
					}
				} else {
					rendering = false;
				}
			} else {
				rendering = false;
			}
			repaint();
			if (converter.debugLevel > 0) {
				time = System.currentTimeMillis()-time;
				System.out.println("done in "+time+"ms.");
			}
			// Setting the melvatro.cache.enable system property to "false" makes the legacy
			// instance's cache be cleared after each render.
			boolean cacheDisabled = false;
			try {
				cacheDisabled = "false".equalsIgnoreCase(
						System.getProperty("melvatro.cache.enable", "true"));
			} catch (Throwable e) {
			}
			
			// cacheMelvatro is only cleared when it exists and caching is switched off.
			if (cacheMelvatro != null && cacheDisabled) {
				cacheMelvatro.clearCache();
			}
			// The label is updated right after the render call, before the queued image swap has
			// run.
			pageLabel.setText((pageIndex+1)+" of "+(pageCount+0));
		} catch (ForcedTerminationException e) {
			if (reservedWidth > 0) {
				renderStatus.updateStatus(0, reservedWidth, converter.pageFormat);
			}
			onRenderCancelled();
		}
	}

	public static void main(String args[]) {
		String url = null, pdf = null, iniFile = null, fontsDir = null, ttfSets = null;
		for (int j = 0; j < args.length; j++) {
			if ("-configure.fonts".equals(args[j])) {
				j++;
				if (j == args.length) {
					System.out.println("invalid parameters. using default properties file location");
					return;
				}
				fontsDir = args[j];
				j++;
				if (j < args.length) {
					ttfSets = args[j];
				} 
				break;
			} else if ("-config".equals(args[j])) {
				j++;
				if (j == args.length) {
					System.out.println("invalid parameters. using default properties file location");
					return;
				}
				iniFile = args[j];
				continue;
			}
			if (url == null) {
				url = args[j];
			} else if (pdf == null) {
				pdf = args[j];
			} else {
				continue;
			}
		}
		
		if (iniFile != null) {
			// This must be set before any PD4Converter exists, because the converter constructor
			// reads the file.
			configFile = new File(iniFile);
		} else {
			configFile = new File("pd4browser.properties");
		}
		
		// fonts location
		if (fontsDir != null) {
			// Font setup mode. It generates the font properties for the folder. If no settings
			// file exists yet, it writes one with that folder as ttf.fonts.dir. The rectangle
			// stores window.x 850, window.y 600, width 100 and height 100, with userSpace.width
			// 800.
			try {
				FontCache.generateFontPropertiesFile(fontsDir, ttfSets);
			} catch (IOException ie) {
				ie.printStackTrace(System.err);
				return;
			}
			
			if (!configFile.exists()) {
				PD4Converter helper = new PD4Converter();
				helper.ttfFontsDir = fontsDir;
				helper.saveProperties(new Rectangle(850, 600, 100, 100), 800);
			}
			System.out.println("done.");
			return;
		}
		
		// pdf render
		if (pdf == null) {
			if (url == null) {
				showGUI(null);
			} else {
				showGUI(url);
			}
		} else {
			PD4Converter conv = new PD4Converter();
			try {
				// An existing file is turned into its URL, as the open-file action does.
				if (new File(url).exists()) {
					url = new File(url).toURL().toString();
				}
				// A page width of -1 makes renderDocument use userSpace.width from the settings.
				// The output format flags are both false, as for the PDF export.
				conv.renderDocument(url, new File(pdf), -1, false, false);
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
			System.exit(0);
		}
	}

	/**
	 * shows demo application
	 */
	public static void showGUI(String url) {
		// Order matters: initGUI creates the combo boxes that loadHistory fills. renderPage runs
		// before the window is shown, and it returns early while the viewport width is 0. The URL
		// from the command line is selected last.
		try {
			PD4Browser inst = new PD4Browser();
			inst.initGUI();
			inst.loadHistory();
			try {
				// Tries the Windows look and feel and refreshes the existing component tree. Where
				// that class is unavailable, the default look stays and a message is printed.
				UIManager
						.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				SwingUtilities.updateComponentTreeUI(inst);
			} catch (Exception e) {
				System.err.println("Could not load LookAndFeel");
			}
			inst.renderPage();
			inst.setVisible(true);
			if (url != null) {
				inst.loadUrl(url);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Only activated links are handled. Links inside frames are passed to the frame's own
	 * HTMLDocument. Other links are added to the history and selected.
	 */
	public void hyperlinkUpdate(HyperlinkEvent hle) {
		if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			JEditorPane pane = (JEditorPane) hle.getSource();
			if (hle instanceof HTMLFrameHyperlinkEvent) {
				HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) hle;
				HTMLDocument doc = (HTMLDocument) pane.getDocument();
				doc.processHTMLFrameHyperlinkEvent(evt);
			} else {
				try {
					selectUrl(hle.getURL().toString(), true);
				} catch (Exception t) {
					t.printStackTrace(System.err);
				}
			}
		}
	}

	/**
	 * 
	 * Console progress handler
	 * 
	 */
	public static class ProgressMeter implements ProgressListener {
		/**
		 * Timestamp of the first callback. All printed times are relative to it.
		 */
		private long stamp = unsetLong;

		/**
		 * Every new meter drops a GUI bar that is above 1 back to 0. This is the reset that begins
		 * each render with a fresh instance.
		 */
		public ProgressMeter() {
			// no progress bar in command line mode
			if (progress != null) {
				progress.updateBar(0, "");
			}
		}

		/**
		 * Prints one line per step: elapsed time padded to 7 digits, percent padded to 3, the
		 * event name and the info text. Example: the first callback at 1000 ms prints 0, and a
		 * later one at 1350 ms prints 350. Step codes run 0 to 50 in fives, 55 and 56 mark RTF and
		 * DOCX pre-render, and any other code is reported as unknown.
		 */
		@Override
		public void progressUpdate(int step, int percent, String info,
				long millis) {
			if (stamp < 0) {
				stamp = millis;
			}
			String time = String.format("%7d", millis-stamp);
			String num = String.format("%3d", percent);
			String event = "";
			switch (step) {
				case 0 :
					event = "conversion begin";
					break;
				case 5 :
					event = "doc read";
					break;
				case 10 :
					event = "html parsed";
					break;
				case 15 :
					event = "document tree structure built";
					break;
				case 20 :
					event = "layouting...";
					break;
				case 25 :
					event = "layout done";
					break;
				case 30 :
					event = "pagebreaks aligned";
					break;
				case 35 :
					event = "TOC generated";
					break;
				case 40 :
					event = "generating doc page";
					break;
				case 45 :
					event = "writing doc...";
					break;
				case 50 :
					event = "done.";
					break;
				case 55 :
					event = "RTF pre-render done";
					break;
				case 56 :
					event = "DOCX pre-render done";
					break;
				default :
					event = "unknown step ID";
			}
			System.out.println(time+" "+num+" "+event+" "+info);
			if (progress != null) {
				progress.updateBar(percent, event);
			}
		}
	}

	/**
	 * 
	 * Main converter body
	 * 
	 */
	public final static class PD4Converter {
		/**
		 * Holds every setting read from the properties file and produces files through
		 * renderDocument. The GUI reads and changes its fields directly.
		 */
		private static final String ALIGN_LEFT = "left";
		private static final String ALIGN_RIGHT = "right";
		private static final String ALIGN_CENTER = "center";
		/**
		 * Keeps every key loaded from the file, including keys no field maps to, so saveProperties
		 * writes them back unchanged.
		 */
		Properties props = newSortedProperties();
		private File lastOpenedDir = null;
		private File lastFontsDir = null;
		private File viewerDir = null;
		private String tempDir, extraText;
		private String fontFilter = null;
		private int windowHeight = 580;
		private int windowWidth = 780;
		private int windowX = -1;
		private int windowY = -1;
		/**
		 * Preset slots 1 to 9 are filled from preset.N keys. Slot 0 of presetWidths holds the
		 * count, and slot 0 of the other arrays stays unused.
		 */
		private String[] presetDirs = new String[10];
		private String[] presetLabels = new String[10];
		private String[] presetFormats = new String[10];
		private int[] presetWidths = new int[10];
		private String[] presetMargins = new String[10];
		private boolean[] presetLandscape = new boolean[10];

		/**
		 * The name of a field looked up by reflection on PageSize in the GUI and on PD4Constants
		 * in renderDocument.
		 */
		private String pageFormat = "A4";
		private boolean landscape = false;
		private int topMargin = 10;
		private int leftMargin = 10;
		private int rightMargin = 10;
		private int bottomMargin = 10;
		/**
		 * Either mm or pt. Renderers and rulers treat any value other than mm as points.
		 */
		private String marginUnits = "mm";

		private boolean patchRendering = true, splitRendering = true,
				interpolateImages = false, adobeFontMetrics = true;
		private String fontsDir = null;
		private String ttfFontsDir = null;
		private boolean kerning, ligatures;
		private String serifFont, sansFont, monoFont;

		private boolean bookmarkDestinations;
		private boolean bookmarkHeadings;
		private boolean hyperlinks = true;
		/**
		 * A numeric log level. A debug.info.enable value of true maps to -1, meaning all
		 * information.
		 */
		private short debugLevel = 0;
		private boolean tableBreaks;
		private boolean pdfForms;
		private boolean batikSvg = false;
		private String viewerParams = "";

		private String proxyHost = "";
		private int proxyPort = 0;
		public int threadPool = 0;

		private String author = "";
		private String documentTitle = "";
		private boolean strongEncryption;
		private int permissionsMask = 0;
		private String permissionsPassword = null;
		private PD4PageMark headerMark = new PD4PageMark();
		private PD4PageMark footerMark = new PD4PageMark();
		/**
		 * Page width used for command-line conversions, where no viewport exists. The GUI saves
		 * its viewport width here.
		 */
		private int userSpaceWidth = 780;
		private boolean adjustToContent;
		private boolean protectPud;
		private String multicolumn;
		private String extraStyle;
		private boolean pdfa;
		private int headerHeight;
		private int footerHeight;

		/**
		 * A missing or unreadable file leaves the defaults in place. Number parse errors in the
		 * file are not caught here.
		 */
		public PD4Converter() {
			try {
				loadProperties();
			} catch (IOException ioe) {
				// no readable config file, defaults stay
			}
		}

		/**
		 * Converts one URL to the output file with the MELVATRO API. Its inner melvatroNew object
		 * is published as currentMelvatro, so GUI status and termination checks see it. Page size,
		 * insets, the HTML width and every option from the settings are applied before render
		 * writes to the stream.
		 */
		private void renderDocument(String url, File output, int pageWidth,
				boolean rtf, boolean docx) throws IOException {
			try {
				if (pageWidth < 0) {
					pageWidth = this.userSpaceWidth;
				}

				final MELVATRO melvatro = new MELVATRO();
				currentMelvatro = melvatro.melvatroNew;

				Dimension pSize = null;
				try {
					pSize = (Dimension) PD4Constants.class.getField(pageFormat).get(melvatro);
					Dimension size = new Dimension((int) pSize.getWidth(), (int) pSize.getHeight());
					if (landscape) {
						size = melvatro.changePageOrientation(size);
					}
					melvatro.setPageSize(size);
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}

				// Example: page width 800 and page format width 400 give scale 2. Without a usable
				// page size, scale stays 1.
				float scale = (pSize == null || pSize.width == 0)
						? 1f
						: ((float) pageWidth)/pSize.width;

				// left plus right margin in points
				float sideMargins;
				if (marginUnits.equals("mm")) {
					melvatro
							.setPageInsetsMM(new Insets(topMargin,
									leftMargin, bottomMargin, rightMargin));
					// Millimetres are turned into points with the 2.835 ratio and truncated.
					// Example: 10+10 mm gives 56.7, truncated to 56, so at scale 2 the HTML width
					// is 800-112 = 688.
					sideMargins = (int) ((leftMargin+rightMargin)*2.835);
				} else {
					melvatro.setPageInsets(new Insets(topMargin,
							leftMargin, bottomMargin, rightMargin));
					sideMargins = (leftMargin+rightMargin);
				}

				melvatro.melvatroNew.monitorProgressWith(new ProgressMeter());
				final int htmlWidth = pageWidth-(int) (sideMargins*scale);

				// render to ...
				if (url.length() > 0) {
					if (!url.startsWith(httpPrefix)
							&& !url.startsWith(httpsPrefix)
							&& !url.startsWith(filePrefix)) {
						url = httpPrefix+url;
					}
					final FileOutputStream os = new FileOutputStream(output);
					if (proxyHost != null && proxyHost.length() != 0
							&& proxyPort != 0) {
						// The proxy system property names depend on the runtime:
						// proxySet/proxyHost/proxyPort below 1.5, http.-prefixed names otherwise.
						if (ColorUtil.isJavaBelow15()) {
							System.getProperties().setProperty(
									"proxySet", "true");
							System.getProperties().setProperty(
									"proxyHost", proxyHost);
							System.getProperties().setProperty(
									"proxyPort",
									""+proxyPort);
						} else {
							System.getProperties().setProperty(
									"http.proxySet", "true");
							System.getProperties().setProperty(
									"http.proxyHost", proxyHost);
							System.getProperties().setProperty(
									"http.proxyPort", ""+proxyPort);
						}
					}

					melvatro.setHtmlWidth(htmlWidth);
					
					if (adjustToContent) {
						melvatro.adjustHtmlWidth();
					}
					
					melvatro.enableImgSplit(splitRendering);
					melvatro.interpolateImages(interpolateImages);
					melvatro.enableSmartTableBreaks(tableBreaks);
					if (protectPud) {
						melvatro.protectPhysicalUnitDimensions();
					}
					
					currentMelvatro.asyncResourceLoader(this.threadPool);

					// PDF forms and PDF/A
					melvatro.generatePdfForms(pdfForms, null);
					melvatro.generatePdfa(pdfa);

					// load fonts
					melvatro.useTTF(PD4Browser.ttfPath != null ? PD4Browser.ttfPath : this.fontsDir, true);
					
					// set default fonts
					melvatro.setDefaultTTFs(this.serifFont, this.sansFont,
							this.monoFont);

					// advanced fonts properties
					currentMelvatro.applyKerning(kerning);
					currentMelvatro.enableLigatures(ligatures);

					// header/footer
					if (headerMark != null)
						headerMark.setAreaHeight(headerHeight);
					if (footerMark != null)
						footerMark.setAreaHeight(footerHeight);
					melvatro.setPageHeader(headerMark);
					melvatro.setPageFooter(footerMark);

					if (this.extraStyle != null) {
						melvatro.addStyle(extraStyle, true);
					}
					
					if (debugLevel > 0) {
						melvatro.melvatroNew.setLogLevel(debugLevel);
					}

					// PDF bookmarks
					if (bookmarkDestinations) {
						melvatro.generateOutlines(false);
					}
					if (bookmarkHeadings) {
						if (bookmarkDestinations) {
							System.err.println("Warning: both page.bookmarks.destinations"+
									" and page.bookmarks.headings"+
									" are set to true. Ignoring page.bookmarks.destinations");
						}
						melvatro.generateOutlines(true);
					}
					
					// disable hyperlinks
					if (!hyperlinks) {
						melvatro.disableHyperlinks();
					}
					
					// metadata
					if (this.documentTitle != null
							&& this.documentTitle.length() > 0) {
						melvatro.setDocumentTitle(this.documentTitle);
					}
					if (this.author != null && this.author.length() > 0) {
						melvatro.setAuthorName(this.author);
					}
					// && binds tighter than ||, so this reads as (password is set and is not the
					// word empty) or mask != -1. With the default mask 0 and no password,
					// setPermissions receives the word empty, and that word is also stored back
					// into the field.
					if (this.permissionsPassword != null
							&& this.permissionsPassword.trim().length() != 0
							&& !"empty"
									.equalsIgnoreCase(this.permissionsPassword)
							|| this.permissionsMask != -1) {
						if (this.permissionsPassword == null
								|| this.permissionsPassword.trim().length() == 0) {
							this.permissionsPassword = "empty";
						}
						melvatro.setPermissions(this.permissionsPassword,
								this.permissionsMask, this.strongEncryption);
					}
					
					// multicolumn
					if (this.multicolumn != null) {
						String mcString = this.multicolumn.trim();
						int sep = mcString.indexOf(',');
						try {
							if (sep < 0) {
								// The IOException thrown here is caught by the handler just below,
								// which prints the usage example.
								os.close();
								throw new IOException("Wrong 'multicolumn' definition");
							}
							
							int cols = Integer.parseInt(mcString.substring(0, sep));
							String units = mcString.substring(mcString.length()-2);
							boolean mm = false;
							if ("mm".equalsIgnoreCase(units)) {
								mm = true;
								mcString = mcString.substring(0, mcString.length()-2);
							}
							if ("pt".equalsIgnoreCase(units)) {
								mcString = mcString.substring(0, mcString.length()-2);
							}
							int gutter = Integer.parseInt(mcString.substring(sep+1));
							melvatro.generateMulticolumn(cols, gutter, mm);
						} catch (Exception ex) {
							System.err.println("Invalid multicolumn definition: "+
									this.multicolumn+"\nExample: '3,10mm' or '2,25pt'");
						}
					}
					
					// save to file
					if (docx) {
						melvatro.outputFormat("docx");
					} else if (rtf) {
						melvatro.outputFormat("rtf");
					}
					
					melvatro.render(url, os);

					boolean cacheDisabled = false;
					try {
						cacheDisabled = "false".equalsIgnoreCase(System.getProperty(
								"melvatro.cache.enable", "true"));
					} catch (Exception e) {
						// ignore
					}
					// The cache is cleared only when melvatro.cache.enable is "false".
					if (cacheDisabled) {
						melvatro.clearCache();
					}
				}
			} catch (ForcedTerminationException e) {
				onRenderCancelled();
			}
		}

		/**
		 * Copies the fields back into props and writes all of them to configFile. I/O errors are
		 * ignored. The insets.* and page.orientation keys are removed because margins and
		 * orientation are written as page.margins.ltrb and page.landscape. loadProperties reads
		 * those later, so they would win anyway.
		 */
		public void saveProperties(Rectangle bounds, int pageWidth) {
			if (this.multicolumn != null) {
				props.setProperty("pdf.multicolumn", this.multicolumn);
			}
			
			props.remove("insets.top");
			props.remove("insets.left");
			props.remove("insets.right");
			props.remove("insets.bottom");
			props.remove("insets.units");
			props.remove("page.orientation");

			props.setProperty("page.format", pageFormat);
			// The order is left, top, right, bottom, units. Example: 10,10,10,10,mm. applyMargins
			// parses the same layout.
			props.setProperty("page.margins.ltrb", leftMargin+","
					+topMargin+","+rightMargin+","+bottomMargin+","
					+marginUnits);
			props.setProperty("page.landscape", landscape+"");
			props.setProperty("rendering.patch", patchRendering+"");
			props
					.setProperty("rendering.split", splitRendering
							+"");
			props.setProperty("images.interpolate",
					interpolateImages+"");
			props.setProperty("adobe.font.metrics",
					adobeFontMetrics+"");
			props
					.setProperty("pdf.pdfa", pdfa+"");
			props.setProperty("font.kerning", kerning+"");
			props.setProperty("font.ligatures", ligatures+"");

			props.setProperty("userSpace.width", pageWidth+"");

			props
					.setProperty("ttf.fonts.dir", ttfFontsDir == null
							? ""
							: ttfFontsDir);
			props.setProperty("ttf.fonts.default.serif", serifFont == null
					? ""
					: serifFont);
			props.setProperty("ttf.fonts.default.sansserif", sansFont == null
					? ""
					: sansFont);
			props.setProperty("ttf.fonts.default.monospace", monoFont == null
					? ""
					: monoFont);

			props.setProperty("page.bookmarks.destinations",
					bookmarkDestinations+"");
			props.setProperty("page.bookmarks.headings",
					bookmarkHeadings+"");
			props.setProperty("page.hyperlinks",
					hyperlinks+"");
			props.setProperty("debug.info.enable", debugLevel+"");
			props.setProperty("table.breaks.enable",
					tableBreaks+"");
			props.setProperty("pdf.forms.enable", pdfForms+"");
			props.setProperty("thread.pool", threadPool+"");
			props
					.setProperty("svg.batik", batikSvg+"");
			props.setProperty("pdf.protect.pud", protectPud+"");

			props.setProperty("viewer.params", viewerParams);
			props.setProperty("proxy.host", proxyHost);
			props.setProperty("proxy.port", proxyPort+"");

			// A null style or title is written as the text null. loadProperties turns that text
			// back into null.
			props.setProperty("style.add", extraStyle+"");
			props.setProperty("document.author", author+"");
			props.setProperty("document.title",
					documentTitle+"");
			props.setProperty("header.font.style",
					headerMark.getFont().getStyle()+"");
			props.setProperty("header.font.face",
					headerMark.getFont().getFontName());
			props.setProperty("header.font.size",
					headerMark.getFontSize()+"");
			props.setProperty("header.height",
					headerHeight+"");
			props.setProperty("header.color",
					toHex(headerMark.getColor())+"");
			props.setProperty("header.init.page.num",
					headerMark.getInitialPageNumber()+"");
			String alignment;
			// Alignment codes are saved as left, center or right. Any code other than the center
			// and right constants is saved as left.
			switch (headerMark.getPageNumberAlignment()) {
				case PD4PageMark.CENTER_ALIGN :
					alignment = ALIGN_CENTER;
					break;
				case PD4PageMark.RIGHT_ALIGN :
					alignment = ALIGN_RIGHT;
					break;
				default :
					alignment = ALIGN_LEFT;
			}
			props.setProperty("header.page.num.align",
					alignment+"");
			props.setProperty("header.page.num.template",
					headerMark.getPageNumberTemplate()+"");
			props.setProperty("header.pages.to.skip",
					headerMark.getPagesToSkip()+"");

			switch (headerMark.getTitleAlignment()) {
				case PD4PageMark.CENTER_ALIGN :
					alignment = ALIGN_CENTER;
					break;
				case PD4PageMark.RIGHT_ALIGN :
					alignment = ALIGN_RIGHT;
					break;
				default :
					alignment = ALIGN_LEFT;
			}
			props.setProperty("header.title.align",
					alignment+"");
			props.setProperty("header.title.template",
					headerMark.getTitleTemplate()+"");

			props.setProperty("footer.font.style",
					footerMark.getFont().getStyle()+"");
			props.setProperty("footer.font.face",
					footerMark.getFont().getFontName());
			props.setProperty("footer.font.size",
					footerMark.getFontSize()+"");
			props.setProperty("footer.height",
					footerHeight+"");
			props.setProperty("footer.color",
					toHex(footerMark.getColor())+"");
			props.setProperty("footer.init.page.num",
					footerMark.getInitialPageNumber()+"");

			switch (footerMark.getPageNumberAlignment()) {
				case PD4PageMark.CENTER_ALIGN :
					alignment = ALIGN_CENTER;
					break;
				case PD4PageMark.RIGHT_ALIGN :
					alignment = ALIGN_RIGHT;
					break;
				default :
					alignment = ALIGN_LEFT;
			}

			if (tempDir != null) {
				props.setProperty("dir.tmp", tempDir);
			}
			props.setProperty("footer.page.num.align",
					alignment+"");
			props.setProperty("footer.page.num.template",
					footerMark.getPageNumberTemplate()+"");
			props.setProperty("footer.pages.to.skip",
					footerMark.getPagesToSkip()+"");

			switch (footerMark.getTitleAlignment()) {
				case PD4PageMark.CENTER_ALIGN :
					alignment = ALIGN_CENTER;
					break;
				case PD4PageMark.RIGHT_ALIGN :
					alignment = ALIGN_RIGHT;
					break;
				default :
					alignment = ALIGN_LEFT;
			}
			props.setProperty("footer.title.align",
					alignment+"");
			props.setProperty("footer.title.template",
					footerMark.getTitleTemplate()+"");

			Rectangle wmBounds = headerMark.getWatermarkBounds();
			String wmFileName = headerMark.getWatermarkUrl();
			// A watermark is saved only when its URL is not blank and its bounds exist, written as
			// x,y,w,h.
			if (wmBounds != null && wmFileName != null
					&& wmFileName.trim().length() > 0) {
				props.setProperty("header.watermark.bounds",
						(int) wmBounds.getX()+","
								+(int) wmBounds.getY()+","
								+(int) wmBounds.getWidth()+","
								+(int) wmBounds.getHeight());
				props.setProperty("header.watermark.opacity",
						headerMark.getWatermarkOpacity()+"");
				props.setProperty("header.watermark.url", wmFileName);
			}

			wmBounds = footerMark.getWatermarkBounds();
			wmFileName = footerMark.getWatermarkUrl();
			if (wmBounds != null && wmFileName != null
					&& wmFileName.trim().length() > 0) {
				props.setProperty("footer.watermark.bounds",
						(int) wmBounds.getX()+","
								+(int) wmBounds.getY()+","
								+(int) wmBounds.getWidth()+","
								+(int) wmBounds.getHeight());
				props.setProperty("footer.watermark.opacity",
						footerMark.getWatermarkOpacity()+"");
				props.setProperty("footer.watermark.url", wmFileName);
			}

			String page = headerMark.getHtmlTemplate();
			if (page != null && page.trim().length() > 0) {
				props.setProperty("header.html.template",
						page);
			}

			page = footerMark.getHtmlTemplate();
			if (page != null && page.trim().length() > 0) {
				props.setProperty("footer.html.template",
						page);
			}
			props.setProperty("window.width", bounds.width+"");
			props.setProperty("window.height", bounds.height+"");
			props.setProperty("window.x", bounds.x+"");
			props.setProperty("window.y", bounds.y+"");

			// Writes presets 1 to the stored count, with optional label, format and margins keys
			// only when those values are present.
			for (int i = 1; i <= presetWidths[0]; i++) {
				props.setProperty("preset."+i+".dir", presetDirs[i]);
				props.setProperty("preset."+i+".width", ""
						+presetWidths[i]);
				if (presetLabels[i] != null)
					props.setProperty("preset."+i+".label", ""
							+presetLabels[i]);
				props.setProperty("preset."+i+".orientation", ""
						+presetLandscape[i]);
				if (presetFormats[i] != null)
					props.setProperty("preset."+i+".format", ""
							+presetFormats[i]);
				if (presetMargins[i] != null)
					props.setProperty("preset."+i+".margins.ltrb", ""
							+presetMargins[i]);
			}

			props.setProperty("userSpace.adjustToContent", adjustToContent+"");
			if (lastOpenedDir != null)
				props.setProperty("dir.openlocalfile",
						lastOpenedDir.getAbsolutePath()+"");
			if (viewerDir != null)
				props.setProperty("dir.viewer", viewerDir.getAbsolutePath()
						+"");
			if (lastFontsDir != null)
				props.setProperty("dir.last.fonts",
						lastFontsDir.getAbsolutePath()+"");
			if (fontFilter != null) {
				props.setProperty("font.tool.filter", fontFilter+"");
			}

			try {
				BufferedOutputStream os = new BufferedOutputStream(
						new FileOutputStream(configFile));
				props.store(os, "");
				os.close();
			} catch (IOException ioe) {
				// settings are not saved
			}
		}

		/**
		 * Each channel becomes two lowercase hex digits, and alpha is dropped. Example:
		 * Color(255,8,0) gives #ff0800, which Color.decode reads back on load.
		 */
		private static final String toHex(Color color) {
			String hex = "#";
			String str = Integer.toHexString(color.getRed());
			if (str.length() < 2)
				str = "0"+str;
			hex += str;
			str = Integer.toHexString(color.getGreen());
			if (str.length() < 2)
				str = "0"+str;
			hex += str;
			str = Integer.toHexString(color.getBlue());
			if (str.length() < 2)
				str = "0"+str;
			hex += str;
			return hex;
		}

		/**
		 * A missing file throws FileNotFoundException back to the constructor. Keys are read in a
		 * fixed order. The insets.* keys come first, then page.margins.ltrb overrides them.
		 * page.orientation serves as the default for page.landscape.
		 */
		private final void loadProperties() throws IOException {
			BufferedInputStream is = new BufferedInputStream(
					new FileInputStream(configFile));
			props.load(is);
			is.close();

			tempDir = props.getProperty("dir.tmp");
			// A dir.tmp folder that no longer exists is dropped, so exports fall back to the
			// system temp folder.
			if (tempDir != null && !new File(tempDir).exists()) {
				tempDir = null;
			}
			this.multicolumn = props.getProperty("pdf.multicolumn", this.multicolumn);
			topMargin = Integer.parseInt(props.getProperty(
					"insets.top", topMargin+""));
			leftMargin = Integer.parseInt(props.getProperty("insets.left",
					leftMargin+""));
			rightMargin = Integer.parseInt(props.getProperty("insets.right",
					rightMargin+""));
			bottomMargin = Integer.parseInt(props.getProperty(
					"insets.bottom", bottomMargin+""));
			marginUnits = props.getProperty("insets.units", marginUnits);

			applyMargins(props.getProperty("page.margins.ltrb", null));

			pageFormat = props.getProperty("page.format", pageFormat);
			String orientation = props.getProperty("page.orientation",
					landscape+"");
			landscape = "true".equalsIgnoreCase(orientation);
			orientation = props.getProperty("page.landscape",
					landscape+"");
			landscape = "true".equalsIgnoreCase(orientation);
			patchRendering = "true".equalsIgnoreCase(props.getProperty(
					"rendering.patch", patchRendering+""));
			splitRendering = "true".equalsIgnoreCase(props.getProperty(
					"rendering.split", splitRendering+""));
			userSpaceWidth = Integer.parseInt(props.getProperty("userSpace.width",
					userSpaceWidth+""));
			interpolateImages = "true".equalsIgnoreCase(props.getProperty(
					"images.interpolate", interpolateImages+""));
			adobeFontMetrics = "true".equalsIgnoreCase(props.getProperty(
					"adobe.font.metrics", adobeFontMetrics+""));

			permissionsPassword = props.getProperty("permissions.password");
			permissionsMask = Integer.parseInt(props.getProperty(
					"permissions.mask", "0"));
			strongEncryption = "true".equals(props.getProperty(
					"permissions.encryption.strong", "false"));

			kerning = "true".equals(props.getProperty("font.kerning", "false"));
			ligatures = "true".equals(props.getProperty("font.ligatures",
					"false"));

			fontsDir = props.getProperty("ttf.fonts.dir", fontsDir);
			ttfFontsDir = fontsDir;
			serifFont = props.getProperty("ttf.fonts.default.serif", serifFont);
			sansFont = props.getProperty("ttf.fonts.default.sansserif", sansFont);
			monoFont = props.getProperty("ttf.fonts.default.monospace", monoFont);

			String bm = props.getProperty("page.bookmarks.destinations",
					bookmarkDestinations+"");
			bookmarkDestinations = "true".equalsIgnoreCase(bm);
			bm = props.getProperty("page.bookmarks.headings",
					bookmarkHeadings+"");
			bookmarkHeadings = "true".equalsIgnoreCase(bm);
			bm = props.getProperty("page.hyperlinks", hyperlinks+"");
			hyperlinks = "true".equalsIgnoreCase(bm);
			// A number sets the level directly, and true gives -1. An absent key makes parseInt
			// throw NumberFormatException, so the level stays 0, as it does for any other text.
			String value = props.getProperty("debug.info.enable");
			try {
				debugLevel = (short) Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value != null && value.equalsIgnoreCase("true")) {
					debugLevel = -1; // all info
				}
			}

			String tables = props.getProperty("table.breaks.enable", tableBreaks
					+"");
			tableBreaks = "true".equalsIgnoreCase(tables);

			String forms = props.getProperty("pdf.forms.enable", pdfForms
					+"");
			pdfForms = "true".equalsIgnoreCase(forms);

			forms = props.getProperty("pdf.pdfa", pdfa
					+"");
			pdfa = "true".equalsIgnoreCase(forms);

			forms = props.getProperty("pdf.protect.pud", protectPud
					+"");
			protectPud = "true".equalsIgnoreCase(forms);

			this.batikSvg = "true".equalsIgnoreCase(props.getProperty("svg.batik",
					batikSvg+""));
			// A static switch on the library class, so it affects every MELVATRO instance in the JVM.
			com.melvatro.MELVATRO.disableBatik = !this.batikSvg;

			this.author = props.getProperty("document.author", author);
			this.documentTitle = props.getProperty("document.title",
					documentTitle);
			// The text null, written when the title was null, is turned back into a real null.
			if ("null".equals(this.documentTitle)) {
				this.documentTitle = null;
			}
			this.extraStyle = props.getProperty("style.add");
			if ("null".equals(this.extraStyle)) {
				this.extraStyle = null;
			}

			this.viewerParams = props.getProperty("viewer.params",
					viewerParams);
			this.proxyHost = props.getProperty("proxy.host", proxyHost);
			this.proxyPort = Integer.parseInt(props.getProperty("proxy.port", proxyPort
					+""));

			this.threadPool = Integer.parseInt(props.getProperty(
					"thread.pool", this.threadPool+""));

			windowWidth = Integer.parseInt(props.getProperty("window.width",
					windowWidth+""));
			windowHeight = Integer.parseInt(props.getProperty(
					"window.height", windowHeight+""));
			windowX = Integer.parseInt(props.getProperty("window.x", windowX
					+""));
			windowY = Integer.parseInt(props.getProperty("window.y", windowY
					+""));

			// Presets are read from 1 upward until the first missing preset.N.dir. Example:
			// presets 1 and 2 present and 3 missing leave a count of 2. A missing width defaults
			// to the window width, and a missing landscape flag to the global one.
			for (int i = 1; i < 10; i++) {
				presetDirs[i] = props.getProperty("preset."+i+".dir", null);
				if (presetDirs[i] == null)
					break; // we are done
				presetWidths[i] = Integer.parseInt(
						props.getProperty("preset."+i+".width", windowWidth+""));
				presetLabels[i] = props.getProperty("preset."+i+".label",
						null);
				presetFormats[i] = props.getProperty("preset."+i+".format",
						null);
				String landscapeStr = props.getProperty("preset."+i
						+".landscape", landscape+"");
				presetLandscape[i] = "true".equalsIgnoreCase(landscapeStr);
				presetMargins[i] = props.getProperty("preset."+i
						+".margins.ltrb", null);
				presetWidths[0] = i; // number of presets
			}

			String adjust = props.getProperty("userSpace.adjustToContent",
					adjustToContent+"");
			adjustToContent = "true".equalsIgnoreCase(adjust);

			String openDir = props.getProperty("dir.openlocalfile");
			if (openDir != null)
				lastOpenedDir = new File(openDir);
			String viewerDir = props.getProperty("dir.viewer");
			if (viewerDir != null)
				this.viewerDir = new File(viewerDir);
			String fontDir = props.getProperty("dir.last.fonts");
			if (fontDir != null)
				this.lastFontsDir = new File(fontDir);
			fontFilter = props.getProperty("font.tool.filter");

			// Rebuilds the footer mark. Any key that is absent defaults to the mark's current
			// value. The font is built from face, style and size. Templates stored as null or as
			// empty text become null.
			String footerTemplate = props.getProperty(
					"footer.html.template", footerMark
							.getHtmlTemplate());
			footerMark.setHtmlTemplate(footerTemplate);
			value = props.getProperty("footer.font.size", footerMark
					.getFontSize()+"");
			int fSize = Integer.parseInt(value);
			value = props.getProperty("footer.font.style", footerMark
					.getFont().getStyle()+"");
			int fStyle = Integer.parseInt(value);
			value = props.getProperty("footer.font.face", footerMark
					.getFont().getFontName());
			Font font = new Font(value, fStyle, fSize);
			footerMark.setFont(font);
			value = props.getProperty("footer.height", footerMark
					.getAreaHeight()+"");
			footerMark.setAreaHeight(Integer.parseInt(value));
			footerHeight = footerMark.getAreaHeight();
			value = props.getProperty("footer.init.page.num", footerMark.getInitialPageNumber()+"");
			footerMark.setInitialPageNumber(Integer.parseInt(value));
			value = props.getProperty("footer.pages.to.skip", footerMark.getPagesToSkip()+"");
			footerMark.setPagesToSkip(Integer.parseInt(value));
			footerMark.setPageNumberTemplate(props.getProperty(
					"footer.page.num.template",
					footerMark.getPageNumberTemplate()));
			footerMark.setTitleTemplate(props.getProperty("footer.title.template",
					footerMark.getTitleTemplate()));
			String template = footerMark.getPageNumberTemplate();
			if ("null".equals(template) || "".equals(template)) {
				footerMark.setPageNumberTemplate(null);
			}
			template = footerMark.getTitleTemplate();
			if ("null".equals(template) || "".equals(template)) {
				footerMark.setTitleTemplate(null);
			}
			// An absent color makes Color.decode throw, and the catch keeps the current color. Hex
			// text like #ff0800 decodes.
			value = props.getProperty("footer.color");
			try {
				Color color = Color.decode(value);
				footerMark.setColor(color);
			} catch (Exception e) {
				// missing or invalid color, default stays
			}
			// Alignment words are matched case-insensitively after trimming. Unknown words leave
			// the current alignment.
			value = props.getProperty("footer.page.num.align");
			if (value != null) {
				String alignment = value.toLowerCase().trim();
				if (alignment.equals(ALIGN_LEFT)) {
					footerMark.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
				} else if (alignment.equals(ALIGN_CENTER)) {
					footerMark
							.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
				} else if (alignment.equals(ALIGN_RIGHT)) {
					footerMark.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
				}
			}
			value = props.getProperty("footer.title.align");
			if (value != null) {
				String alignment = value.toLowerCase().trim();
				if (alignment.equals(ALIGN_LEFT)) {
					footerMark.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
				} else if (alignment.equals(ALIGN_CENTER)) {
					footerMark.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
				} else if (alignment.equals(ALIGN_RIGHT)) {
					footerMark.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
				}
			}

			// Same steps as for the footer, applied to the header mark.
			String headerTemplate = props.getProperty(
					"header.html.template", headerMark
							.getHtmlTemplate());
			headerMark.setHtmlTemplate(headerTemplate);
			value = props.getProperty("header.font.size", headerMark
					.getFontSize()+"");
			fSize = Integer.parseInt(value);
			value = props.getProperty("header.font.style", headerMark
					.getFont().getStyle()+"");
			fStyle = Integer.parseInt(value);
			value = props.getProperty("header.font.face", headerMark
					.getFont().getFontName());
			font = new Font(value, fStyle, fSize);
			headerMark.setFont(font);
			value = props.getProperty("header.height", headerMark
					.getAreaHeight()+"");
			headerMark.setAreaHeight(Integer.parseInt(value));
			headerHeight = headerMark.getAreaHeight();
			value = props.getProperty("header.init.page.num", headerMark.getInitialPageNumber()+"");
			headerMark.setInitialPageNumber(Integer.parseInt(value));
			value = props.getProperty("header.pages.to.skip", headerMark.getPagesToSkip()+"");
			headerMark.setPagesToSkip(Integer.parseInt(value));
			headerMark.setPageNumberTemplate(props.getProperty(
					"header.page.num.template",
					headerMark.getPageNumberTemplate()));
			headerMark.setTitleTemplate(props.getProperty("header.title.template",
					headerMark.getTitleTemplate()));
			template = headerMark.getPageNumberTemplate();
			if ("null".equals(template) || "".equals(template)) {
				headerMark.setPageNumberTemplate(null);
			}
			template = headerMark.getTitleTemplate();
			if ("null".equals(template) || "".equals(template)) {
				headerMark.setTitleTemplate(null);
			}
			value = props.getProperty("header.color");
			try {
				Color color = Color.decode(value);
				headerMark.setColor(color);
			} catch (Exception e) {
				// missing or invalid color, default stays
			}
			value = props.getProperty("header.page.num.align");
			if (value != null) {
				String alignment = value.toLowerCase().trim();
				if (alignment.equals(ALIGN_LEFT)) {
					headerMark.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
				} else if (alignment.equals(ALIGN_CENTER)) {
					headerMark
							.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
				} else if (alignment.equals(ALIGN_RIGHT)) {
					headerMark.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
				}
			}
			value = props.getProperty("header.title.align");
			if (value != null) {
				String alignment = value.toLowerCase().trim();
				if (alignment.equals(ALIGN_LEFT)) {
					headerMark.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
				} else if (alignment.equals(ALIGN_CENTER)) {
					headerMark.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
				} else if (alignment.equals(ALIGN_RIGHT)) {
					headerMark.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
				}
			}

			// Bounds are x,y,w,h. A missing or malformed value leaves rect null, and a watermark
			// is then not set. Opacity defaults to 100.
			String wmBounds = props.getProperty("header.watermark.bounds");
			Rectangle rect = null;
			try {
				StringTokenizer st = new StringTokenizer(wmBounds, ",");
				int x = Integer.parseInt(st.nextToken());
				int y = Integer.parseInt(st.nextToken());
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				rect = new Rectangle(x, y, w, h);
			} catch (Exception e) {
			}

			String trans = props.getProperty("header.watermark.opacity", "100");
			int opacity = Integer.parseInt(trans);
			wmBounds = props.getProperty("header.watermark.url");
			if (wmBounds != null && rect != null) {
				headerMark.setWatermark(wmBounds, rect, opacity);
			}
			wmBounds = props.getProperty("footer.watermark.bounds");
			rect = null;
			try {
				StringTokenizer st = new StringTokenizer(wmBounds, ",");
				int x = Integer.parseInt(st.nextToken());
				int y = Integer.parseInt(st.nextToken());
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				rect = new Rectangle(x, y, w, h);
			} catch (Exception e) {
			}

			trans = props.getProperty("footer.watermark.opacity", "100");
			opacity = Integer.parseInt(trans);
			wmBounds = props.getProperty("footer.watermark.url");
			if (wmBounds != null && rect != null) {
				footerMark.setWatermark(wmBounds, rect, opacity);
			}
		}

		/**
		 * Needs all five tokens, left, top, right, bottom and units. Example: 15,10,15,10,PT sets
		 * units pt and left 15. 10,10,10,10 has no fifth token, so nextToken throws and nothing
		 * changes. Units other than mm or pt keep the current units but still apply the numbers.
		 */
		public void applyMargins(String marginsValues) {
			if (marginsValues != null) {
				StringTokenizer st = new StringTokenizer(marginsValues, ",");
				try {
					int l = Integer.parseInt(st.nextToken());
					int t = Integer.parseInt(st.nextToken());
					int r = Integer.parseInt(st.nextToken());
					int b = Integer.parseInt(st.nextToken());
					String token = st.nextToken();
					if ("mm".equalsIgnoreCase(token)
							|| "pt".equalsIgnoreCase(token)) {
						marginUnits = token.toLowerCase();
					}
					leftMargin = l;
					topMargin = t;
					rightMargin = r;
					bottomMargin = b;
				} catch (Exception e) {
					// corrupted values
				}
			}
		}
	}

	/**
	 * 
	 * Scrollable label showing the rendered page
	 * 
	 */
	public class ScrollablePicture extends JLabel implements Scrollable {
		private static final long serialVersionUID = 1L;
		/**
		 * Scroll step in pixels. Unit scrolling snaps the view to multiples of this value.
		 */
		private int unitSize = 30;

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		/**
		 * Scrolling snaps to the 30-pixel grid. Example: at y 45, scrolling down moves 15 to reach
		 * 60, and scrolling up moves 15 to reach 30. At y 60, scrolling up finds no remainder and
		 * moves a full 30.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			int currentPosition = 0;
			if (orientation == SwingConstants.HORIZONTAL)
				currentPosition = visibleRect.x;
			else
				currentPosition = visibleRect.y;
			if (direction < 0) {
				int newPosition = currentPosition-(currentPosition/unitSize)
						*unitSize;
				return (newPosition == 0) ? unitSize : newPosition;
			} else {
				return ((currentPosition/unitSize)+1)*unitSize
						-currentPosition;
			}
		}

		/**
		 * A block scroll moves one viewport minus one unit, so 30 pixels of the previous view stay
		 * visible.
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			if (orientation == SwingConstants.HORIZONTAL)
				return visibleRect.width-unitSize;
			else
				return visibleRect.height-unitSize;
		}

		/**
		 * Neither dimension tracks the viewport, so the label keeps the image's own size.
		 */
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	/**
	 * 
	 * Label used as a flat button
	 * 
	 */
	private final class LabelButton extends JLabel {
		private static final long serialVersionUID = 1L;

		/**
		 * A text label that works as a flat button with a 17-pixel height. The listener is bound
		 * before it is registered, because its hover and press handlers restyle the bound label.
		 */
		public LabelButton(String text, int prefWidth, ButtonListener listener) {
			super();
			setText(text);
			setPreferredSize(new Dimension(prefWidth, 17));
			setBorder(new EmptyBorder(0, 0, 1, 1));
			setFont(buttonFont);
			setOpaque(true);
			listener.bind(this);
			addMouseListener(listener);
		}

		/**
		 * Icon version of the flat button. It is never focusable, so clicking it leaves keyboard
		 * focus in the URL box.
		 */
		public LabelButton(ImageIcon icon, boolean centered, int prefWidth, int prefHeight,
				ButtonListener listener) {
			super();
			setIcon(icon);
			if (centered) {
				setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			}
			setPreferredSize(new Dimension(prefWidth, prefHeight));
			setBorder(new EmptyBorder(0, 0, 1, 1));
			setOpaque(true);
			setFocusable(false);
			listener.bind(this);
			addMouseListener(listener);
		}
	}

	/**
	 * progress bar
	 * 
	 */
	final public class Progress extends JProgressBar {
		/**
		 * Hidden at first. updateBar shows it only while a value lies strictly between 0 and 100.
		 */
		private static final long serialVersionUID = 1L;

		static final int MIN_PROGRESS = 0;
		static final int MAX_PROGRESS = 100;

		public Progress() {
			setMinimum(MIN_PROGRESS);
			setMaximum(MAX_PROGRESS);
			setVisible(false);
		}

		/**
		 * Posts the update to the event thread, so it may be called from render threads. The value
		 * only rises, except for a reset to 0. Example: 40 then 30 keeps 40, and 0 after 40 sets
		 * 0. Values 1 to 99 show the bar and the stop button. 0 and 100 hide both.
		 */
		public void updateBar(final int percent, final String info) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						if (getValue() < percent || (percent == 0 && getValue() > 1)) {
							setValue(percent);
						}
						setToolTipText(percent+"%"
								+(info == null ? "" : " \u2022 "+info));
						if (getValue() > MIN_PROGRESS && getValue() < MAX_PROGRESS) {
							setVisible(true);
							stopButton.setVisible(true);
						} else {
							setVisible(false);
							stopButton.setVisible(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * status
	 * 
	 */
	private final class StatusLabel extends JLabel {
		/**
		 * One type serves for the render-width, format and margins labels.
		 */
		private static final long serialVersionUID = 1L;

		public StatusLabel() {
			super();
			setBorder(new EmptyBorder(0, 2, 3, 0));
			setFont(buttonFont);
		}

		/**
		 * Runs on the event thread. Margins of the current page are taken from the shared instance
		 * and scaled by the browser's scale, with each value truncated. Example: 28.35 at scale 2
		 * gives 56px. Without an instance, the margins text is cleared. The method also sets
		 * formatLabel, marginsLabel and the info panel tooltip.
		 */
		public void updateStatus(final int viewWidth, final int htmlWidth, final String format) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (currentMelvatro != null) {
						PageMargins margins = currentMelvatro.getPageMargins(pageIndex+1, true);
						marginsText = (int) (margins.left*scale)+", "
						+(int) (margins.top*scale)+", "
						+(int) (margins.right*scale)+", "
						+(int) (margins.bottom*scale)+"px";
					} else {
						marginsText = null;
					}

					setText(htmlWidth+"px");
					formatLabel.setText("Target Format: "+format+"   \u2022  ");
					marginsLabel.setText(marginsText == null ? "" : " \u2022    Margins: "+marginsText);
					infoPanel.setToolTipText("Target Format: "+format+"  \u2022  HTML Width: "
							+htmlWidth+"px"
							+(marginsText == null ? "" : "  \u2022  Margins (L,T,R,B): "+marginsText));
				}
			});
		}
	}
	
	/**
	 * The stop icon is loaded through the system class loader from resources/stop.gif, with no
	 * leading slash. A failed read throws IOException out to initGUI's catch. The label stays
	 * hidden until Progress shows it.
	 */
	private final class StopButton extends JLabel {
		private static final long serialVersionUID = 1L;

		public StopButton(ButtonListener listener) throws IOException {
			super();
			BufferedImage b = ImageIO.read(
					ClassLoader.getSystemResource("resources/stop.gif"));
			setIcon(new ImageIcon(b));
			setSize(new Dimension(18, 18));
			setPreferredSize(new Dimension(18, 18));
			setBorder(new EmptyBorder(0, 0, 1, 1));
			setOpaque(true);
			setVisible(false);
			listener.bind(this);
			addMouseListener(listener);
		}
	}

	/**
	 * Subclasses supply mouseClicked. bind must be called before any mouse event, because every
	 * handler here restyles the source label for exited, hovered and pressed states.
	 */
	abstract class ButtonListener implements MouseListener {
		protected JLabel source;

		public ButtonListener() {
		}

		public void bind(JLabel myself) {
			source = myself;
		}

		public void mouseExited(MouseEvent event) {
			source.setBorder(new EmptyBorder(1, 1, 1, 1));
			source.setBackground(new Color(240, 240, 240));
		}

		public void mouseEntered(MouseEvent event) {
			source.setBorder(new EmptyBorder(0, 0, 1, 1));
			source.setBackground(new Color(213, 231, 243));
		}

		public void mousePressed(MouseEvent event) {
			source.setBorder(new LineBorder(new Color(132, 203, 249)));
			source.setBackground(new Color(197, 232, 255));
		}

		public void mouseReleased(MouseEvent event) {
			source.setBorder(new EmptyBorder(1, 1, 1, 1));
			source.setBackground(new Color(240, 240, 240));
		}
	}

	/**
	 * Directories are always shown so the dialog can browse into them. Files are accepted only for
	 * the html, htm and svg extensions, compared in lower case.
	 */
	public class HtmlFilter extends FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String extension = extensionOf(f);
			if (extension != null) {
				return extension.equals("html") || extension.equals("htm")
						|| extension.equals("svg");
			}
			return false;
		}

		/**
		 * The dot must be neither the first nor the last character. Example: .bashrc and a. give
		 * null, and page.HTML gives html.
		 */
		private String extensionOf(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			if (i > 0 && i < s.length()-1) {
				ext = s.substring(i+1).toLowerCase();
			}
			return ext;
		}

		// The description of this filter
		public String getDescription() {
			return "Just HTMLs";
		}
	}
	
	/**
	 * In JAR mode only .jar files are listed. Otherwise .properties and .ini files are, both
	 * matched without regard to case.
	 */
	public class PropsFilter extends FileFilter {
		private boolean jarMode;

		public PropsFilter(boolean jar) {
			this.jarMode = jar;
		}

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String extn = extensionOf(f);
			if (extn != null) {
				if (jarMode) {
					return extn.equalsIgnoreCase("jar");
				}
				return extn.equalsIgnoreCase("properties") || extn.equalsIgnoreCase("ini");
			}
			return false;
		}

		private String extensionOf(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			if (i > 0 && i < s.length()-1) {
				ext = s.substring(i+1).toLowerCase();
			}
			return ext;
		}

		public String getDescription() {
			return jarMode ? ".jar" : ".properties";
		}
	}

	/**
	 * panel with image painted on it
	 * 
	 */
	public class PD4Panel extends JPanel {
		/**
		 * A panel that paints an image loaded from a resource path.
		 */
		private static final long serialVersionUID = -2197125388808765422L;
		private String imagePath = null;
		private ImageIcon icon = null;
		private transient Image image = null;

		/**
		 * The path is resolved against this class, so a relative path is looked up in this class's
		 * package and a leading slash points to the classpath root.
		 */
		public PD4Panel(String path) {
			super();
			setOpaque(false);
			imagePath = path+"";
			URL imageURL = this.getClass().getResource(imagePath);
			icon = new ImageIcon(imageURL);
			image = icon.getImage();
		}

		/**
		 * The image is drawn first. The panel is not opaque, so the panel's own painting does not
		 * fill a background over it.
		 */
		public void paintComponent(Graphics g) {
			g.drawImage(image, 0, 0, this);
			super.paintComponent(g);
		}
	}
	
	/**
	 * Work handed to BusyTask. run may throw InterruptedException, which BusyTask treats as a
	 * normal end.
	 */
	public abstract static interface IndeterminateOperation {
		void run() throws InterruptedException;
	}

	/**
	 * Starts its work as soon as it is constructed. The thread shows busyPanel, runs the
	 * operation, and on every outcome calls finish, which restores the given component and sets
	 * the bar to 100. Any other throwable is printed after finish.
	 */
	private class BusyTask {
		public Thread thread;
		public Component component;

		public BusyTask(Component comp, final IndeterminateOperation op) {
			this.component = comp;
			this.thread = new Thread(new Runnable() {
				public void run() {
					try {
						scrollPane.setViewportView(busyPanel);
						op.run();
						finish();
					} catch (InterruptedException ie) {
						finish();
					} catch (Throwable t) {
						finish();
						t.printStackTrace();
					}
				}
			}, "IndeterminateOperation");
			this.thread.start();
		}

		/**
		 * Synchronized on this task. Revalidates the target component, puts it back in the
		 * viewport, and sets the bar to 100, which hides the bar and the stop button.
		 */
		private synchronized void finish() {
			thread = null;
			component.revalidate();
			scrollPane.setViewportView(component);
			progress.updateBar(Progress.MAX_PROGRESS, "done");
		}
	}
	
	/**
	 * vertical ruler
	 * 
	 */
	public final class VRuler extends JComponent {
		/**
		 * Vertical ruler in the row header. Tick sizes are in viewport pixels.
		 */
		private static final long serialVersionUID = 1L;
		private static final int RULER_SIZE = 15;
		private static final int TICK_MINOR = 10;
		private static final int TICK_MAJOR = 50;

		public VRuler() {
			setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
		}

		/**
		 * Paints ticks every 10 pixels, starting at the scaled top margin and moved by the
		 * vertical scroll offset, with rotated numbers every 50. The page height in pixels is the
		 * viewport width times height over width. Example: width 800 with a 400x600 page gives
		 * ratio 1.5 and bottomPos 1200. A top margin of 10 mm at scale 2 gives 56.7, and the loop
		 * runs to 1200-56-56 = 1088.
		 */
		protected void paintComponent(Graphics g) {
			final Rectangle clip = g.getClipBounds();

			PageSize pageSize = null;
			try {
				pageSize = (PageSize) PageSize.class.getField(converter.pageFormat)
						.get(currentMelvatro);
				if (converter.landscape) {
					pageSize = pageSize.rotate();
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}

			int width = scrollPane.getViewport().getWidth();
			if (width == 0) {
				rendering = false;
				return;
			}

			float scale = (pageSize == null || pageSize.width == 0)
					? 1f
					: width/pageSize.width;
			float heightToWidth = (pageSize == null || pageSize.width == 0)
					? 1f
					: pageSize.height/pageSize.width;

			g.setColor(Color.white);
			g.fillRect(clip.x, clip.y, clip.width, clip.height);

			g.setFont(rulerFont);
			g.setColor(Color.gray);
			g.drawLine(clip.width-1, clip.y, clip.width-1, clip.height-1);

			float topMargin = 0;
			float bottomMargin = 0;
			if (converter.marginUnits.equals("mm")) {
				// 2.835 - mm to points ratio
				topMargin = converter.topMargin*2.835f;
				bottomMargin = converter.bottomMargin*2.835f;
			} else {
				topMargin = converter.topMargin;
				bottomMargin = converter.bottomMargin;
			}
			// top/bottom margins
			topMargin *= scale;
			bottomMargin *= scale;
			int bottomPos = (int) (width*heightToWidth);
			int offset = scrollPane.getVerticalScrollBar().getValue();

			int marginTop = (int) topMargin-offset;
			g.drawLine(RULER_SIZE-1, marginTop, 1, marginTop); // top
			g.drawLine(RULER_SIZE-1, (int) (bottomPos-bottomMargin-offset), 1,
					(int) (bottomPos-bottomMargin-offset)); // bottom

			int tickSize = 0;
			g.setColor(Color.gray);

			final Shape savedClip = g.getClip();
			// The clip starts below the top margin line, so ticks scrolled above the page content
			// are not drawn.
			g.setClip(0, clip.y+Math.max(0, (int) topMargin-offset), RULER_SIZE, clip.height
					-Math.max(0, (int) topMargin-offset));
			for (int i = 0; i < bottomPos-(int) topMargin-(int) bottomMargin; i += TICK_MINOR) {
				if (i%TICK_MAJOR == 0) {
					tickSize = RULER_SIZE;
					String n = Integer.toString(i);

					AffineTransform savedAT = ((Graphics2D) g)
							.getTransform();
					AffineTransform at = new AffineTransform();
					// Each label is drawn in a coordinate system moved to its tick and turned -90
					// degrees, so the digits read from bottom to top. The saved transform is
					// restored afterwards.
					at.translate(0, clip.y+marginTop+i);
					at.rotate(Math.toRadians(-90), 0, 0);
					((Graphics2D) g).transform(at);
					g.drawString(n, 3, 10);
					((Graphics2D) g).setTransform(savedAT);

				} else {
					tickSize = RULER_SIZE/5;
				}
				// No tick is drawn at 0, because the margin line already marks that spot.
				if (i != 0) {
					g.drawLine(RULER_SIZE-1, clip.y+marginTop+i, RULER_SIZE-tickSize-1,
							clip.y+marginTop+i);
				}
			}
			g.setClip(savedClip);
		}
	}

	/**
	 * horizontal ruler
	 * 
	 */
	public final class Ruler extends JComponent {
		/**
		 * Horizontal ruler in the column header. It counts pixels from the scaled left margin.
		 */
		private static final long serialVersionUID = 1L;
		private static final int RULER_SIZE = 15;
		private static final int TICK_MINOR = 10;
		private static final int TICK_MAJOR = 50;

		public Ruler() {
			setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
		}

		/**
		 * Draws the left and right margin lines, then ticks every 10 pixels between them with
		 * numbers every 50. Example: 10 mm margins at scale 2 put the lines at 56 and at the ruler
		 * width minus 56. The clip is set to that span and cleared after the loop.
		 */
		protected void paintComponent(Graphics g) {
			final Rectangle clip = g.getClipBounds();

			PageSize pageSize = null;
			try {
				pageSize = (PageSize) PageSize.class.getField(converter.pageFormat)
						.get(currentMelvatro);
				if (converter.landscape) {
					pageSize = pageSize.rotate();
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}

			int width = scrollPane.getViewport().getWidth();
			if (width == 0) {
				rendering = false;
				return;
			}

			float scale = (pageSize == null || pageSize.width == 0)
					? 1f
					: width/pageSize.width;

			g.setColor(Color.white);
			g.fillRect(clip.x, clip.y, clip.width, clip.height);

			g.setFont(rulerFont);
			g.setColor(Color.gray);
			g.drawLine(0, clip.height-1, clip.width-1, clip.height-1);

			float leftMargin = 0;
			float rightMargin = 0;
			if (converter.marginUnits.equals("mm")) {
				// 2.835 - mm to points ratio
				leftMargin = converter.leftMargin*2.835f;
				rightMargin = converter.rightMargin*2.835f;
			} else {
				leftMargin = converter.leftMargin;
				rightMargin = converter.rightMargin;
			}
			// left/right margins
			leftMargin *= scale;
			rightMargin *= scale;
			g.drawLine((int) leftMargin, RULER_SIZE-1, (int) leftMargin, 1); // left
			g.drawLine((int) (clip.width-rightMargin), RULER_SIZE-1, (int) (clip.width
					-rightMargin), 1); // right

			int tickSize = 0;
			g.setColor(Color.gray);

			g.setClip(clip.x+(int) leftMargin, 0, clip.width-(int) leftMargin
					-(int) rightMargin, RULER_SIZE);
			for (int i = 0; i < clip.width-(int) leftMargin-(int) rightMargin; i += TICK_MINOR) {
				if (i%TICK_MAJOR == 0) {
					tickSize = RULER_SIZE;
					g.drawString(Integer.toString(i), clip.x
							+(int) leftMargin+i+3, 10);
				} else {
					tickSize = RULER_SIZE/5;
				}
				if (i != 0) {
					g.drawLine(clip.x+(int) leftMargin+i, RULER_SIZE-1, clip.x
							+(int) leftMargin+i, RULER_SIZE-tickSize
							-1);
				}
			}
			g.setClip(null);
		}
	}

	/**
	 * A one-pixel outline in the UI shadow color with a two-pixel soft shadow on the right and
	 * bottom. getBorderInsets reserves exactly that space.
	 */
	public static class ShadowBorder extends AbstractBorder {

		private static final long serialVersionUID = 1L;
		/**
		 * 1 pixel on top and left for the outline. 3 on bottom and right for the outline plus two
		 * shadow rows.
		 */
		private static final Insets shadowInsets = new Insets(1, 1, 3, 3);
		
		public Insets getBorderInsets(Component c) {
			return shadowInsets;
		}
		
		/**
		 * Colors come from the controlShadow UI default, or gray when it is unset. The inner
		 * shadow uses alpha 170 and the outer alpha 70. Graphics is moved to x,y so all rectangles
		 * are border-relative, and moved back at the end.
		 */
		public void paintBorder(Component c, Graphics g, int x, int y, int width,
				int height) {
			// shadow color from the UI defaults
			Color shadow = UIManager.getColor("controlShadow");
			if (shadow == null) {
				shadow = Color.GRAY;
			}

			Color shadowC1 = new Color(shadow.getRed(), shadow.getGreen(),
					shadow.getBlue(), 170);
			Color shadowC2 = new Color(shadow.getRed(), shadow.getGreen(),
					shadow.getBlue(), 70);

			g.translate(x, y);

			// draw top edge
			g.setColor(shadow);
			g.fillRect(0, 0, width-3, 1);

			// draw left edge
			g.fillRect(0, 0, 1, height-3);

			// draw right edge
			g.fillRect(width-3, 1, 1, height-3);

			// draw bottom edge
			g.fillRect(1, height-3, width-3, 1);

			// inner shadow
			g.setColor(shadowC1);
			g.fillRect(width-3, 0, 1, 1);
			g.fillRect(0, height-3, 1, 1);
			g.fillRect(width-2, 1, 1, height-3);
			g.fillRect(1, height-2, width-3, 1);

			// outer shadow
			g.setColor(shadowC2);
			g.fillRect(width-2, 0, 1, 1);
			g.fillRect(0, height-2, 1, 1);
			g.fillRect(width-2, height-2, 1, 1);
			g.fillRect(width-1, 1, 1, height-2);
			g.fillRect(1, height-1, width-2, 1);

			g.translate(-x, -y);
		}
	}
}
