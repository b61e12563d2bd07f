/*
 * Holds the program-wide state and settings in public static fields, which the rest of the program
 * reads and writes directly. main queues all startup work on the event thread and returns at once.
 * The constructor builds the window in a fixed order. It counts the processors, loads preferences,
 * tries to load the native raw library, draws the icon and creates the thread pool. Then it builds
 * the two tabs, the status bar, the viewer split, the frame list and the outer split. Last, it
 * selects the OpenGL profile and wires the renderer toggle.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import com.jogamp.opengl.GLProfile;

import unnamed.ChartLayoutListener;
import unnamed.ControlPanel;
import unnamed.FrameManager;
import unnamed.KeyNavigator;
import unnamed.GlProfileSelector;
import unnamed.ImageViewerDrawOnHoldWorker;
import unnamed.ImageViewerToggleWorker;
import unnamed.ThreadPools;
import unnamed.ToolTaskWorker;

/**
 * The program's main class: main starts AppStartup on the event thread, and the constructor loads
 * the preferences and builds the main window and its shared state, which the rest of the program
 * reads from these public static fields. Showing the window is left to AppStartup.
 */
public class AstroPixelProcessor {

	/**
	 * Used as the main window's title.
	 */
	public static String appName = "Astro image processor";
	public static String logBuffer = "";
	/**
	 * Set by the constructor from whether System.loadLibrary("raw") succeeds; false means the
	 * library could not be linked.
	 */
	public static boolean libRawLoaded;
	/**
	 * Filled from Runtime.availableProcessors(), which is always at least 1.
	 */
	public static int availableCpuThreads;
	public static int numberOfCpuThreads;
	/**
	 * A cached pool: it starts threads on demand, reuses idle ones and has no fixed limit.
	 */
	public static ExecutorService backgroundService;

	// Preferences, mirrored here by UserPreferences and ConfigDialog
	public static boolean toolTipsEnabled;
	public static boolean generalConsoleOutput;
	public static boolean consoleInWindow;
	public static boolean consoleWindowShown;
	public static int displayMode;
	public static boolean soundOnCompletion;
	public static String tuneName;
	public static boolean frameListDetached;
	public static boolean frameListHidden;
	public static boolean mainLayoutLocked;
	public static boolean leftPaneDetached;
	public static int frameListDividerLocation;
	public static boolean imageViewerDetached;
	public static int viewerSplitWidth;
	public static int viewerSplitDivider;
	public static double viewerSplitRatio;

	// Windows
	public static JFrame mainWindow;
	public static JFrame frameListWindow;
	public static JFrame cpuViewerWindow;
	public static Frame glViewerWindow;
	public static Frame viewerFrame;
	public static Frame panelFrame;
	public static ConsolePanel consolePanel;

	// Panels: mainPanel holds mainSplitPane; its top is contentPanel (topComponent above splitPane),
	// its bottom the frame list. splitPane has the tabs on the left and rightPanel, the viewer, on the right.
	public static JPanel mainPanel;
	public static JPanel contentPanel;
	public static GroupLayout layout;
	public static JSplitPane mainSplitPane;
	public static JSplitPane splitPane;
	public static JTabbedPane tabbedPane;
	public static JPanel rightPanel;
	public static JPanel cpuContainer;
	public static Component topComponent;
	public static Component glPlaceholder;
	public static JPanel frameListPanel;
	public static JScrollPane fileScrollPane;
	public static JPanel centerPanel;
	public static JPanel placeholderPanel;
	public static JPanel statusPanel;
	public static JLabel statusLabel;
	public static JLabel rendererLabel;
	public static JProgressBar progressBar;
	public static JToggleButton imageViewerToggle;
	public static ComponentListener viewerResizeListener;
	public static ComponentListener panelListener;

	// Viewer state
	public static GLProfile glProfile;
	public static boolean glAvailable;
	public static boolean glEnabled;
	public static boolean glSwitching;
	public static JScrollPane scrollPane;
	public static JScrollBar cpuHorizontalScrollBar;
	public static JScrollBar cpuVerticalScrollBar;
	public static Scrollbar glHorizontalScrollBar;
	public static Scrollbar glVerticalScrollBar;
	public static BufferedImage cpuImageCache;

	// Resources
	public static Image appIcon;
	public static Icon dialogIcon;
	public static Icon progressIcon;
	/**
	 * The fonts and colours below are created once when the class loads and are shared by every
	 * user of these fields.
	 */
	public static Font consoleFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font dialogFont = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
	public static Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Font menuFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Font infoFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	public static Font busyFont = new Font(Font.SANS_SERIF, Font.ITALIC, 12);
	/**
	 * Also the colour of the circle drawn on the generated application icon.
	 */
	public static Color enabledColor = new Color(204, 255, 255);
	public static Color disabledColor = Color.GRAY;
	public static Color errorColor = new Color(255, 80, 80);
	public static Color statusTextColor = new Color(204, 255, 255);
	public static Color glLabelColor = new Color(120, 255, 120);
	public static Color cpuLabelColor = new Color(255, 200, 80);
	/**
	 * The pattern "0.00" rounds to two decimals, so 1.2549 shows as 1.25; "0" rounds to a whole
	 * number and "0.000" to three decimals.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	public static DecimalFormat wholeNumberFormat = new DecimalFormat("0");
	public static DecimalFormat flexibilityFormat = new DecimalFormat("0");
	public static DecimalFormat fwhmFormat = new DecimalFormat("0.00");
	public static DecimalFormat kappaFormat = new DecimalFormat("0.000");

	// tools
	public static String[] estimatorLabels = { "mean", "median" };
	public static String[] estimatorOptions = { "no clipping", "sigma clipping" };
	public static String[] sigmaClipModes = { "mean", "median" };
	public static String[] imageTypeLabels = { "light", "dark", "flat", "dark flat", "bias", "model" };
	/** West part of the TOOLS tab: it holds loadingPanel (the tool buttons) or, while a task runs, viewerScroll with its TaskPanel. */
	public static JPanel toolsPanel;
	public static JPanel loadingPanel;
	public static JScrollPane viewerScroll;
	public static boolean showTaskPanel;
	public static int savedDivider;

	// viewer
	/** The zoom levels the viewers snap to, as image-to-screen magnifications, ascending. */
	public static final double[] zoomLevels = { 0.02, 0.03, 0.05, 0.07, 0.1, 0.15, 0.2, 0.25, 0.33, 0.5, 0.67, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0, 12.0, 16.0 };
	public static int horizontalScrollValue;
	public static int verticalScrollValue;
	/** The point a zoom keeps in place, in pixels of the zoomed image. */
	public static double horizontalZoomPoint;
	public static double verticalZoomPoint;
	public static JCheckBox fitToWindowBox = new JCheckBox("fit to window");
	public static JPanel chartsPanel = new JPanel();

	// frame list
	/** Frame categories; the four master kinds have no select-all toggle of their own and follow their base kind when masterApplyBox is ticked. */
	public static String[] categoryNames = { "light", "dark", "flat", "dark flat", "master dark", "master flat", "bias",
			"master bias", "calibrated", "registered", "master dark flat", "normalized", "integration" };
	/** How SelectionHandler hands a selected row on (FrameManager.export*); every mode shows the frame. */
	public static String[] processModes = { "frame", "frame alternate", "named frame", "named frame alternate", "report", "summary" };
	/**
	 * The order of these entries matters: AnalyticalGraphListener maps each index to a column
	 * through FrameManager.columnOf and treats index 3, "time shot", as a time in milliseconds.
	 */
	public static String[] sortOptions = { "file name", "ISO/gain", "exposure", "time shot", "star density",
			"background luminosity", "dispersion", "SNR", "noise", "star shape", "quality", "registration RMS" };
	/**
	 * Built from sortOptions, so its selected index is an index into that array.
	 */
	public static JComboBox<String> sortModeCombo = new JComboBox<>(sortOptions);
	public static JCheckBox reverseOrderBox = new JCheckBox("reverse order");
	public static JCheckBox masterApplyBox = new JCheckBox("masters follow their frames");
	/**
	 * There is one label for each non-master category index in categoryNames (0 to 3, 6, 8, 9, 11
	 * and 12), and each starts as "none".
	 */
	public static JLabel categoryZeroLabel = new JLabel("none");
	public static JLabel categoryOneLabel = new JLabel("none");
	public static JLabel categoryTwoLabel = new JLabel("none");
	public static JLabel categoryThreeLabel = new JLabel("none");
	public static JLabel categorySixLabel = new JLabel("none");
	public static JLabel categoryEightLabel = new JLabel("none");
	public static JLabel categoryNineLabel = new JLabel("none");
	public static JLabel categoryElevenLabel = new JLabel("none");
	public static JLabel categoryTwelveLabel = new JLabel("none");
	/** The display-range sliders (ControlPanel places them): A is the default pair, B the alternate pair. */
	public static JSlider lowerSliderA = new JSlider(0, 65535, 0);
	public static JSlider upperSliderA = new JSlider(0, 65535, 65535);
	public static JSlider lowerSliderB = new JSlider(0, 65535, 0);
	public static JSlider upperSliderB = new JSlider(0, 65535, 65535);
	public static boolean rangeEnabled;
	public static boolean autoRange;
	public static boolean altSliders;
	public static int lowerBound;
	public static int upperBound;

	// star reduction
	/** Holds the star reduction settings panel in toolsPanel while a session runs. */
	public static JScrollPane reductionScrollPane = new JScrollPane();
	public static boolean reductionShown;

	/**
	 * Swing components must be built on the event thread; invokeLater queues AppStartup there and
	 * main returns at once.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new AppStartup());
	}

	/**
	 * Runs on the event thread. AppStartup creates the console, the window listeners and the
	 * startup task afterwards, and shows the window.
	 */
	public AstroPixelProcessor() {
		availableCpuThreads = Runtime.getRuntime().availableProcessors();
		// The defaults are set before the stored preferences are read, and toolTipsEnabled is used
		// only after both calls have run.
		UserPreferences.initDefaults();
		UserPreferences.loadPreferences();
		ToolTipManager.sharedInstance().setEnabled(toolTipsEnabled);
		// Reset after loading, so the console window always starts out as not shown, whatever was
		// stored.
		consoleWindowShown = false;
		try {
			// The JVM maps "raw" to the platform's library name, for example libraw.so or raw.dll.
			// If it is not found, it throws UnsatisfiedLinkError, which is caught so startup goes
			// on without it.
			System.loadLibrary("raw");
			libRawLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			libRawLoaded = false;
		}

		// A 32x32 RGB image starts black; the circle of diameter 16 at offset 8 sits in its
		// centre. The same image serves as the window, dialog and progress icon.
		BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics iconGraphics = icon.getGraphics();
		iconGraphics.setColor(enabledColor);
		iconGraphics.fillOval(8, 8, 16, 16);
		iconGraphics.dispose();
		appIcon = icon;
		dialogIcon = new ImageIcon(icon);
		progressIcon = dialogIcon;

		backgroundService = Executors.newCachedThreadPool();

		// This must run before the next lines, which use mainWindow.
		ScreenLayout.createMainWindow();
		mainWindow.setTitle(appName);
		mainWindow.setIconImage(appIcon);
		// The close button alone does nothing; closing is left to a window listener.
		mainWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// FRAMES is tab 0 and TOOLS is tab 1; the getComponentAt(0) and getComponentAt(1) calls
		// below rely on this order.
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("FRAMES", new JPanel(new BorderLayout()));
		tabbedPane.addTab("TOOLS", new JPanel(new BorderLayout()));
		JButton configureButton = new JButton("configuration");
		// ConfigDialog receives this command string when the button is pressed.
		configureButton.setActionCommand("configureAPP");
		configureButton.addActionListener(new ConfigDialog());
		((JPanel) tabbedPane.getComponentAt(0)).add(configureButton, BorderLayout.NORTH);
		centerPanel = new JPanel(new BorderLayout());
		placeholderPanel = new JPanel();
		centerPanel.add(placeholderPanel, BorderLayout.CENTER);
		((JPanel) tabbedPane.getComponentAt(1)).add(centerPanel, BorderLayout.CENTER);
		// Runs only after the TOOLS tab and its centerPanel exist.
		ToolTaskWorker.addToolButtons();

		statusLabel = new JLabel(" ");
		rendererLabel = new JLabel("  CPU  ");
		// Uses the same 0 to 100 percent scale that the workers report through setProgress.
		progressBar = new JProgressBar(0, 100);
		imageViewerToggle = new JToggleButton("openGL");
		statusPanel = new JPanel();
		statusPanel.add(rendererLabel);
		statusPanel.add(imageViewerToggle);
		statusPanel.add(progressBar);
		topComponent = new ControlPanel();
		glPlaceholder = new JPanel();
		rightPanel = new JPanel(new BorderLayout());
		cpuContainer = new JPanel(new BorderLayout());
		// The tabs are on the left and rightPanel, where the viewer goes, is on the right.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedPane, rightPanel);
		viewerResizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Every resize marks a redraw as pending. A new worker is started only while the
				// viewer is not being detached, so resizes during detaching just leave the flag
				// set.
				ImageViewerDrawOnHoldWorker.pendingRedraw = true;
				if (!ThreadPools.imageViewerDetaching) {
					new ImageViewerDrawOnHoldWorker().execute();
				}
			}
		};
		panelListener = new ChartLayoutListener();

		frameListPanel = new JPanel(new BorderLayout());
		fileScrollPane = new JScrollPane();
		frameListPanel.add(fileScrollPane, BorderLayout.CENTER);
		// A JLabel is transparent by default; without setOpaque(true) the dark grey background
		// would not be painted.
		statusLabel.setOpaque(true);
		statusLabel.setBackground(Color.DARK_GRAY);
		frameListPanel.add(statusLabel, BorderLayout.SOUTH);
		// Runs after fileScrollPane has been added to frameListPanel.
		FrameManager.createFrameList();
		new KeyNavigator().installKeyDispatcher();
		contentPanel = new JPanel();
		// The bottom side starts empty; the 24-pixel divider makes the split easy to grab.
		mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, contentPanel, null);
		mainSplitPane.setDividerSize(24);
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(mainSplitPane, BorderLayout.CENTER);
		mainWindow.setContentPane(mainPanel);
		// Runs only after mainPanel has become the window's content pane.
		ScreenLayout.attachFrameList();

		GlProfileSelector.selectOpenGlProfile(true);
		// The toggle reflects whatever glEnabled holds after the profile selection.
		imageViewerToggle.setSelected(glEnabled);
		// The listener is added after setSelected, so the initial state does not start a worker.
		// Every later change, whether selecting or deselecting, starts a new
		// ImageViewerToggleWorker.
		imageViewerToggle.addItemListener(e -> new ImageViewerToggleWorker(e).execute());
	}

}
