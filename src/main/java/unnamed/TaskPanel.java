/*
 * Runs one interactive image-processing tool session. It builds a Swing side panel whose controls
 * depend on the task name, prepares the image, and then holds the calling thread in a loop that
 * collects area select boxes drawn in the image viewer until OK or cancel ends it. Boxes live in
 * the shared ThreadPools.areaBoxes list as nine-slot arrays: the polling loop adds them, the undo
 * and remove buttons delete them, and getBoxCoordinates turns them into clamped image pixel
 * rectangles. The calculate button runs a task-specific worker on the panel's single-thread
 * executor, and that worker's progress events drive the progress bar. OK collects the worker's
 * result through get before it stops the loop, and dispose releases the workers, the shared box
 * list and the controls.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * Serves as the action listener for its own buttons, told apart by action command strings, and as
 * the property listener that each worker gets in calculate. Both roles read and write the same
 * worker fields.
 */
public class TaskPanel extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * A single shared Insets instance used by both text areas and by most grid constraints, so any
	 * change to it moves every one of those components.
	 */
	private static final Insets margin = new Insets(5, 5, 5, 5);

	/**
	 * Smallest accepted width and height of a drawn box, in the coordinates the viewer reports.
	 * The constructor sets it to 16 for most tasks, 32 for star colour calibration and 128 when
	 * Sample Background replaces boxes.
	 */
	private int minBoxSize;
	/**
	 * grayColor is the info text colour while a calculation runs; redColor is the info text colour
	 * when the panel opens.
	 */
	static final Color greenColor = new Color(155, 255, 155);
	static final Color grayColor = new Color(225, 225, 225);
	static final Color redColor = new Color(255, 155, 155);

	/**
	 * Proportion that attachToViewer applies when the split divider sits under 100 pixels. For
	 * example, 0.3 on a 1000-pixel-wide split puts the divider near 300.
	 */
	static double dividerRatio = 0.3;
	public static String pendingMessage;

	String taskName;
	String title;
	Object[] taskData;
	/**
	 * Passed unchanged to each SampleBackgroundTask that calculate creates.
	 */
	private int sampleMode;
	int numBands;
	/**
	 * Minimum number of boxes before calculate starts a worker or OK ends the session. It is 0 for
	 * the stack sample task, so the size test always passes there.
	 */
	private int requiredCount;
	/**
	 * The step, requirement, remaining and created texts are fields because runnables queued on
	 * the event thread read them after updateProgressMessage has rebuilt them.
	 */
	String stepMessage;
	String tooSmallMessage;
	String sizeMessage;
	/**
	 * Copied from the artificial flat check box when OK is pressed in the vignetting task while a
	 * worker exists.
	 */
	public boolean createArtificialFlat;
	String requirementMessage;
	String remainingMessage;
	String createdMessage;

	JButton okButton;
	private JButton calculateButton;
	private JButton cancelButton;
	JButton undoButton;
	JButton removeRedButton;
	JButton removeYellowButton;
	JToggleButton showModelToggle;

	JLabel flexibilityLabel;
	JSlider flexibilitySlider;

	JProgressBar progressBar;
	private JCheckBox artificialFlatCheckBox;
	private JLabel calibrationModeLabel;
	JComboBox calibrationModeCombo;
	JLabel kappaLabel;
	JSlider kappaSlider;
	JLabel magentaGreenLabel;
	JSlider magentaGreenSlider;
	JLabel blueRedLabel;
	JSlider blueRedSlider;
	JLabel bgVsGrLabel;
	JLabel brVsGrLabel;
	JLabel slopeLabel;
	JSlider slopeSlider;
	JLabel constantLabel;
	JSlider constantSlider;
	JLabel slope2Label;
	JSlider slope2Slider;
	JLabel constant2Label;
	JSlider constant2Slider;

	/**
	 * Set to true at every change of the box list: construction, add, replace, undo, prefill and
	 * both remove buttons.
	 */
	boolean boxesChanged = true;

	ArrayList starList;

	JComboBox vignettingModelCombo;

	/**
	 * Runs the neutralize step and then each worker, one at a time in submission order. dispose
	 * shuts it down.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Static, so the most recently built panel's result area is the one static code reaches.
	 * dispose sets it to null.
	 */
	public static JTextArea resultArea;
	JTextArea infoArea;
	/**
	 * Capture the info area's text and colour just before calculate replaces them with
	 * waitMessage.
	 */
	String savedInfoText;
	Color savedForeground;
	String waitMessage;

	/**
	 * result is filled by OK for the light pollution and vignetting tasks, calibratedResult by OK
	 * for the background and star colour tasks, and sampleResult for the sample tasks. Cancel
	 * clears result and calibratedResult.
	 */
	Object[] result;
	private Object[] calibratedResult;
	private Object[] sampleResult;

	/**
	 * Image pixel rectangles in the row form [x1, x2, y1, y2]. The constructor takes them as
	 * input, and OK in the sample tasks refills them from getBoxCoordinates.
	 */
	public int[][] sampledBoxes;
	/**
	 * When true, OK in the sample tasks can end the session with enough boxes even though no
	 * sample worker has run.
	 */
	private boolean reuseSamples;
	/**
	 * When true, each accepted box clears the list first, so at most one box remains.
	 */
	private boolean replaceBoxes;

	/**
	 * Only the worker that matches taskName is ever created. Calculate replaces it, and cancel and
	 * dispose detach it and set it to null.
	 */
	LightPollutionWorker lightPollutionTask;
	private BackgroundCalibrationWorker backgroundTask;
	private StarColorCalibrationTask starColorTask;
	private SampleBackgroundTask sampleTask;
	private boolean useStackedData;
	VignettingModelTask vignettingTask;

	/**
	 * Keeps the constructor's polling loop alive. It is cleared by OK when enough boxes exist and
	 * by cancel.
	 */
	private boolean running;
	/**
	 * Set only by the cancel handler. It stops all further info updates and makes the constructor
	 * return right after its preparation step.
	 */
	private boolean cancelled = false;

	/**
	 * Static handle that OK, calculate, cancel and dispose each close and set to null if present.
	 */
	public static ProgressDialog progressDialog;

	public static JScrollPane scrollPane;

	private JSeparator separatorTop;
	private JSeparator separatorMiddle;
	private JSeparator separatorBottom;

	/**
	 * Moves the static scroll pane to the bottom-left. validate comes first so the scroll bar
	 * model reflects any text just appended. For example, a maximum of 1200 and a visible amount
	 * of 300 give a value of 900, which shows the last 300 units.
	 */
	public static void scrollResultToBottom() {
		
		TaskPanel.scrollPane.validate();
		int vertical = TaskPanel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
		int verticalExtend = TaskPanel.scrollPane.getVerticalScrollBar().getVisibleAmount();
		TaskPanel.scrollPane.getVerticalScrollBar().setValue(vertical - verticalExtend);
		int horizontal = TaskPanel.scrollPane.getHorizontalScrollBar().getModel().getMinimum();
		TaskPanel.scrollPane.getHorizontalScrollBar().setValue(horizontal);
		
	}

	/**
	 * Builds the panel and then runs the whole session before returning: the preparation step,
	 * viewer set-up, the box polling loop and the viewer restore. The loop waits for flags that
	 * the OK and cancel clicks set, and the event thread delivers those clicks, so this must not
	 * be called on the Swing event thread. When sampledBoxes is not null, addBoxes prefills the
	 * list with it.
	 */
	public TaskPanel(String title, Object[] taskData, String taskName, int sampleMode, boolean reuseSamples,
			boolean replaceBoxes, boolean useStackedData, int[][] sampledBoxes) {

		this.taskName = taskName;
		this.sampleMode = sampleMode;
		this.reuseSamples = reuseSamples;
		this.replaceBoxes = replaceBoxes;
		this.useStackedData = useStackedData;

		// The task name fixes the box count, the step text and the minimum box size. Any other
		// name leaves requiredCount and minBoxSize at zero and stepMessage null, and it matches no
		// layout branch below.
		if (this.taskName.equals("Remove Light Pollution/ Gradients Task")) {

			this.requiredCount = 5;
			this.stepMessage = "Creating light pollution model";
			minBoxSize = 16;

		} else if (this.taskName.equals("Calibrate Background Task")) {

			this.requiredCount = 4;
			this.stepMessage = "Calibrating background";
			minBoxSize = 16;

		} else if (this.taskName.equals("Star Color Calibration Task")) {

			this.requiredCount = 1;
			this.stepMessage = "Calibrating star colors";
			minBoxSize = 32;

		} else if (this.taskName.equals("Sample Background Task")) {

			this.requiredCount = 1;
			// Without replacement this task samples the background with small boxes. With
			// replacement it asks for one large selection box of at least 128 pixels, and each new
			// box replaces the old one.
			if (!this.replaceBoxes) {

				this.stepMessage = "Sampling background";
				minBoxSize = 16;
			} else {

				this.stepMessage = "Create 1 area select box";
				minBoxSize = 128;

			}

		} else if (this.taskName.equals("Remove Vignetting Task")) {

			this.requiredCount = 8;
			this.stepMessage = "Removing vignetting";
			minBoxSize = 16;

		} else if (this.taskName.equals("Stack Sample Illumination Correction Task")) {

			// With zero required boxes, calculate and OK never stop for a missing box in this
			// task.
			this.requiredCount = 0;
			this.stepMessage = "sampling background";
			minBoxSize = 16;

		}

		this.tooSmallMessage = "Area select box is too small,";
		// With minBoxSize 16 this reads "it needs to be at least 16x16 pixels".
		this.sizeMessage = "it needs to be at least " + minBoxSize + "x" + minBoxSize + " pixels";
		this.title = title;
		this.taskData = taskData;

		// A fresh empty shared list is made before the prefill, so prefilled boxes are the only
		// ones at the start. dispose clears active and sets the list to null.
		ThreadPools.active = true;
		ThreadPools.areaBoxes = new ArrayList<double[]>();
		boxesChanged = true;

		if (sampledBoxes != null) {

			addBoxes(sampledBoxes);
		}

		setFont(AstroPixelProcessor.defaultFont);

		// Preferred, maximum and minimum sizes are all 280 by 200, so the layout cannot resize the
		// info area.
		infoArea = new JTextArea(9, 10);
		infoArea.setMargin(margin);
		infoArea.setEditable(false);
		infoArea.setFont(AstroPixelProcessor.defaultFont);
		infoArea.setBackground(Color.DARK_GRAY);
		infoArea.setForeground(redColor);
		Dimension infoAreaSize = new Dimension(280, 200);
		infoArea.setPreferredSize(infoAreaSize);
		infoArea.setMaximumSize(infoAreaSize);
		infoArea.setMinimumSize(infoAreaSize);

		this.requirementMessage = "Make at least " + requiredCount + " area select boxes";
		// This uses the count after the prefill. For example, 5 required and 2 prefilled boxes
		// give "3 still needed".
		this.remainingMessage = (this.requiredCount - ThreadPools.areaBoxes.size()) + " still needed";

		infoArea.append(System.lineSeparator());
		infoArea.append(this.stepMessage);
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append(this.requirementMessage);
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append(this.remainingMessage);
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append("");
		infoArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());

		// Calculate swaps this into the info area while a worker runs.
		this.waitMessage = System.lineSeparator() + "PLEASE WAIT... " + System.lineSeparator()
				+ System.lineSeparator()
				+ "calculation in progress..." + System.lineSeparator()
				+ System.lineSeparator() + "Click on cancel to abort." + System.lineSeparator() + System.lineSeparator();

		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setFont(AstroPixelProcessor.defaultFont);

		resultArea = new JTextArea(10, 10);
		resultArea.setMargin(margin);
		resultArea.setEditable(false);
		resultArea.setFont(AstroPixelProcessor.defaultFont);
		resultArea.setBackground(Color.DARK_GRAY);
		resultArea.setForeground(new Color(204, 255, 255));

		// NEVER_UPDATE stops appended text from moving the caret, so the result view does not
		// scroll by itself. scrollResultToBottom does the scrolling instead.
		DefaultCaret caret = (DefaultCaret) resultArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		okButton = new JButton("OK & SAVE");
		okButton.setActionCommand("Ok");
		okButton.addActionListener(this);
		okButton.setFont(AstroPixelProcessor.defaultFont);
		okButton.setForeground(new Color(25, 100, 25));

		calculateButton = new JButton("(RE)-CALCULATE");
		calculateButton.setActionCommand("calculate");
		calculateButton.addActionListener(this);
		calculateButton.setFont(AstroPixelProcessor.defaultFont);
		calculateButton.setForeground(Color.BLUE);

		this.separatorTop = new JSeparator(SwingConstants.HORIZONTAL);
		separatorTop.setBackground(Color.BLACK);
		separatorTop.setForeground(new Color(102, 255, 255));

		this.separatorMiddle = new JSeparator(SwingConstants.HORIZONTAL);
		separatorMiddle.setBackground(Color.BLACK);
		separatorMiddle.setForeground(new Color(102, 255, 255));

		this.separatorBottom = new JSeparator(SwingConstants.HORIZONTAL);
		separatorBottom.setBackground(Color.BLACK);
		separatorBottom.setForeground(new Color(102, 255, 255));

		// The non-short-circuit | evaluates both comparisons but gives the same result as ||.
		// Tasks outside these two leave the remove buttons and the model toggle null.
		if (this.taskName.equals("Remove Light Pollution/ Gradients Task")
				| this.taskName.equals("Remove Vignetting Task")) {

			removeYellowButton = new JButton("REMOVE YELLOW");
			removeYellowButton.setActionCommand("RemoveOneSigma");
			removeYellowButton.addActionListener(this);
			removeYellowButton.setFont(AstroPixelProcessor.defaultFont);
			removeYellowButton.setForeground(Color.BLACK);
			removeYellowButton.setBackground(Color.YELLOW);

			removeRedButton = new JButton("REMOVE RED");
			removeRedButton.setActionCommand("RemoveTwoSigma");
			removeRedButton.addActionListener(this);
			removeRedButton.setFont(AstroPixelProcessor.defaultFont);
			removeRedButton.setForeground(Color.BLACK);
			removeRedButton.setBackground(Color.RED);

			if (this.taskName.equals("Remove Light Pollution/ Gradients Task")) {
				// The flexibility slider runs from 1 to 16 and starts at 1. Calculate reads its
				// value and passes it to LightPollutionWorker.
				int initialFlex = 1;
				this.flexibilityLabel = new JLabel(
						"FLEXIBILITY : " + AstroPixelProcessor.flexibilityFormat.format(initialFlex));
				this.flexibilitySlider = new JSlider(JSlider.HORIZONTAL, 1, 16, initialFlex);
				this.flexibilitySlider.addChangeListener(new FlexibilitySliderListener(this));
				this.flexibilityLabel.setFont(AstroPixelProcessor.defaultFont);
				this.flexibilityLabel.setForeground(new Color(102, 255, 255));

			}

			if (this.taskName.equals("Remove Vignetting Task")) {

				// The combo starts at index 0, which calculate turns into model number 1.
				this.vignettingModelCombo = new JComboBox(VignettingModels.names);
				this.vignettingModelCombo.setFont(AstroPixelProcessor.defaultFont);
				this.vignettingModelCombo.setToolTipText("select the appropriate model");
				this.vignettingModelCombo.setSelectedIndex(0);

				this.artificialFlatCheckBox = new JCheckBox("CREATE ARTIFICIAL FLAT");
				this.artificialFlatCheckBox.setFont(AstroPixelProcessor.defaultFont);
				this.artificialFlatCheckBox.setForeground(new Color(102, 255, 255));

			}

			showModelToggle = new JToggleButton("SHOW MODEL");
			showModelToggle.setFont(AstroPixelProcessor.defaultFont);
			showModelToggle.setForeground(new Color(25, 100, 25));
			showModelToggle.setBackground(Color.WHITE);
			showModelToggle.addItemListener(new ModelTypeItemListener(this));
			// The listener is added before setSelected, so switching the toggle from unselected to
			// selected delivers a SELECTED item event to ModelTypeItemListener.
			showModelToggle.setSelected(true);

		}

		if (this.taskName.equals("Star Color Calibration Task")) {

			this.calibrationModeLabel = new JLabel("CALIBRATION MODE");
			this.calibrationModeLabel.setFont(AstroPixelProcessor.defaultFont);
			this.calibrationModeLabel.setForeground(new Color(102, 255, 255));

			// The combo starts at index 2, and calculate passes the selected item as the function
			// type string.
			this.calibrationModeCombo = new JComboBox(CalibrationModes.names);
			this.calibrationModeCombo.setSelectedIndex(2);
			this.calibrationModeCombo.setFont(AstroPixelProcessor.defaultFont);
			this.calibrationModeCombo.addActionListener(new ModelTypeActionListener(this));

			this.kappaLabel = new JLabel("STAR REJECTION KAPPA: " + AstroPixelProcessor.decimalFormat.format(2.0));
			this.kappaLabel.setFont(AstroPixelProcessor.defaultFont);
			this.kappaLabel.setForeground(new Color(204, 255, 255));
			// The kappa slider works in hundredths: 25 to 800 map to 0.25 to 8.00, and the start
			// value 200 gives the 2.00 shown in the label.
			this.kappaSlider = new JSlider(JSlider.HORIZONTAL, 25, 800, 200);
			this.kappaSlider.addChangeListener(new KappaSliderListener(this));

			this.magentaGreenLabel = new JLabel("MAGENTA - GREEN: " + AstroPixelProcessor.decimalFormat.format(0.0));
			this.magentaGreenLabel.setFont(AstroPixelProcessor.defaultFont);
			this.magentaGreenLabel.setForeground(new Color(204, 255, 255));
			// The magenta-green and blue-red sliders span -100 to 100, which calculate turns into
			// -1.00 to 1.00.
			this.magentaGreenSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
			this.magentaGreenSlider.addChangeListener(new MagentaGreenSliderListener(this));

			this.blueRedLabel = new JLabel("BLUE - RED: " + AstroPixelProcessor.decimalFormat.format(0.0));
			this.blueRedLabel.setFont(AstroPixelProcessor.defaultFont);
			this.blueRedLabel.setForeground(new Color(204, 255, 255));
			this.blueRedSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
			this.blueRedSlider.addChangeListener(new BlueRedSliderListener(this));

			this.bgVsGrLabel = new JLabel("B-G versus G-R");
			this.bgVsGrLabel.setFont(AstroPixelProcessor.defaultFont);
			this.bgVsGrLabel.setForeground(new Color(102, 255, 255));

			this.slopeLabel = new JLabel("SLOPE: " + AstroPixelProcessor.decimalFormat.format(1.0));
			this.slopeLabel.setFont(AstroPixelProcessor.defaultFont);
			this.slopeLabel.setForeground(new Color(204, 255, 255));
			// The slope slider covers 0 to 200, or 0.00 to 2.00, and starts at 100 to match the
			// 1.00 label.
			this.slopeSlider = new JSlider(JSlider.HORIZONTAL, 0, 200, 100);
			this.slopeSlider.addChangeListener(new SlopeSliderListener(this));

			this.constantLabel = new JLabel(
					"MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(0L));
			this.constantLabel.setFont(AstroPixelProcessor.defaultFont);
			this.constantLabel.setForeground(new Color(204, 255, 255));
			this.constantSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
			this.constantSlider.addChangeListener(new ConstantSliderListener(this));

			this.brVsGrLabel = new JLabel("B-R versus G-R");
			this.brVsGrLabel.setFont(AstroPixelProcessor.defaultFont);
			this.brVsGrLabel.setForeground(new Color(102, 255, 255));

			this.slope2Label = new JLabel("SLOPE: " + AstroPixelProcessor.decimalFormat.format(2.0));
			this.slope2Label.setFont(AstroPixelProcessor.defaultFont);
			this.slope2Label.setForeground(new Color(204, 255, 255));
			// The second slope covers 100 to 300, or 1.00 to 3.00, and starts at 200 to match the
			// 2.00 label.
			this.slope2Slider = new JSlider(JSlider.HORIZONTAL, 100, 300, 200);
			this.slope2Slider.addChangeListener(new Slope2SliderListener(this));

			this.constant2Label = new JLabel(
					"MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(0L));
			this.constant2Label.setFont(AstroPixelProcessor.defaultFont);
			this.constant2Label.setForeground(new Color(204, 255, 255));
			this.constant2Slider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
			this.constant2Slider.addChangeListener(new Constant2SliderListener(this));

			// At the start only the magenta-green pair is disabled. Its slider still holds 0,
			// which calculate reads as 0.0.
			this.magentaGreenLabel.setEnabled(false);
			this.magentaGreenSlider.setEnabled(false);
			this.bgVsGrLabel.setEnabled(true);
			this.brVsGrLabel.setEnabled(true);
			this.slopeLabel.setEnabled(true);
			this.slopeSlider.setEnabled(true);
			this.constantLabel.setEnabled(true);
			this.constantSlider.setEnabled(true);
			this.slope2Label.setEnabled(true);
			this.slope2Slider.setEnabled(true);
			this.constant2Label.setEnabled(true);
			this.constant2Slider.setEnabled(true);

		}

		cancelButton = new JButton("CANCEL");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.defaultFont);
		cancelButton.setForeground(new Color(100, 66, 33));

		undoButton = new JButton("UNDO AREA SELECTBOX");
		undoButton.setActionCommand("undoCrop");
		undoButton.addActionListener(this);
		undoButton.setFont(AstroPixelProcessor.defaultFont);
		undoButton.setForeground(Color.BLACK);

		// The scroll pane is a static field assigned through this, so scrollResultToBottom and the
		// centre-panel swaps act on the latest panel's pane.
		this.scrollPane = new JScrollPane(resultArea);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		setBackground(Color.BLACK);
		// Three columns of 10, 210 and 10 pixels, with every component in the middle one, so the
		// outer columns act as margins. All weights are zero, so spare panel space goes to no
		// cell, and rows that hold no component act as fixed spacers.
		GridBagLayout gridPanelTop = new GridBagLayout();
		setLayout(gridPanelTop);
		GridBagConstraints gridPanelTopCon = new GridBagConstraints();

		if (taskName.equals("Remove Light Pollution/ Gradients Task")) {

			// Eighteen rows: the info area in row 1, flexibility label and slider in rows 3 and 4,
			// buttons from row 6, and empty rows 0, 2, 5 and 17 as gaps.
			gridPanelTop.columnWidths = new int[] { 10, 210, 10 };
			gridPanelTop.columnWeights = new double[] { 0.0, 0.0, 0.0 };
			gridPanelTop.rowHeights = new int[] { 10, 180, 20, 30, 20, 20, 50, 50, 50, 10, 50, 10, 30, 50, 10, 50, 50,
					10 };
			gridPanelTop.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, 0.0, 0.0, 0.0 };

			gridPanelTopCon.gridx = 1;
			gridPanelTopCon.gridy = 1;
			gridPanelTopCon.gridwidth = 1;
			gridPanelTopCon.fill = GridBagConstraints.BOTH;
			gridPanelTopCon.insets = margin;
			add(this.infoArea, gridPanelTopCon);
			// GridBagLayout keeps its own copy of the constraints passed to add, so the local
			// variable can be dropped after each add.
			gridPanelTopCon = null;

			GridBagConstraints gridFlexLabelCon = new GridBagConstraints();
			gridFlexLabelCon.gridx = 1;
			gridFlexLabelCon.gridy = 3;
			gridFlexLabelCon.gridwidth = 1;
			gridFlexLabelCon.fill = GridBagConstraints.VERTICAL;
			gridFlexLabelCon.anchor = GridBagConstraints.CENTER;
			add(this.flexibilityLabel, gridFlexLabelCon);
			gridFlexLabelCon = null;

			GridBagConstraints gridFlexSliderCon = new GridBagConstraints();
			gridFlexSliderCon.gridx = 1;
			gridFlexSliderCon.gridy = 4;
			gridFlexSliderCon.gridwidth = 1;
			gridFlexSliderCon.fill = GridBagConstraints.VERTICAL;
			gridFlexSliderCon.anchor = GridBagConstraints.CENTER;
			add(this.flexibilitySlider, gridFlexSliderCon);
			gridFlexSliderCon = null;
			

			GridBagConstraints gridPanelTopCon0 = new GridBagConstraints();
			gridPanelTopCon0.gridx = 1;
			gridPanelTopCon0.gridy = 6;
			gridPanelTopCon0.gridwidth = 1;
			gridPanelTopCon0.insets = margin;
			gridPanelTopCon0.fill = GridBagConstraints.BOTH;
			add(undoButton, gridPanelTopCon0);
			gridPanelTopCon0 = null;

			GridBagConstraints gridPanelTopCon1 = new GridBagConstraints();
			gridPanelTopCon1.gridx = 1;
			gridPanelTopCon1.gridy = 7;
			gridPanelTopCon1.fill = GridBagConstraints.BOTH;
			gridPanelTopCon1.insets = margin;
			gridPanelTopCon1.gridwidth = 1;
			add(removeYellowButton, gridPanelTopCon1);
			gridPanelTopCon1 = null;

			GridBagConstraints gridPanelTopCon2 = new GridBagConstraints();
			gridPanelTopCon2.gridx = 1;
			gridPanelTopCon2.gridy = 8;
			gridPanelTopCon2.fill = GridBagConstraints.BOTH;
			gridPanelTopCon2.insets = margin;
			gridPanelTopCon2.gridwidth = 1;
			add(removeRedButton, gridPanelTopCon2);
			gridPanelTopCon2 = null;

			GridBagConstraints gridPanelTopCon3 = new GridBagConstraints();
			gridPanelTopCon3.gridx = 1;
			gridPanelTopCon3.gridy = 9;
			gridPanelTopCon3.fill = GridBagConstraints.BOTH;
			gridPanelTopCon3.insets = margin;
			gridPanelTopCon3.gridwidth = 1;
			add(separatorTop, gridPanelTopCon3);
			gridPanelTopCon3 = null;

			GridBagConstraints gridPanelTopCon4 = new GridBagConstraints();
			gridPanelTopCon4.gridx = 1;
			gridPanelTopCon4.gridy = 10;
			gridPanelTopCon4.gridwidth = 1;
			gridPanelTopCon4.insets = margin;
			gridPanelTopCon4.fill = GridBagConstraints.BOTH;
			add(showModelToggle, gridPanelTopCon4);
			gridPanelTopCon4 = null;

			GridBagConstraints gridPanelTopCon5 = new GridBagConstraints();
			gridPanelTopCon5.gridx = 1;
			gridPanelTopCon5.gridy = 11;
			gridPanelTopCon5.fill = GridBagConstraints.BOTH;
			gridPanelTopCon5.insets = margin;
			gridPanelTopCon5.gridwidth = 1;
			add(separatorMiddle, gridPanelTopCon5);
			gridPanelTopCon5 = null;

			GridBagConstraints gridPanelTopCon6 = new GridBagConstraints();
			gridPanelTopCon6.gridx = 1;
			gridPanelTopCon6.gridy = 12;
			gridPanelTopCon6.gridwidth = 1;
			gridPanelTopCon6.insets = margin;
			gridPanelTopCon6.fill = GridBagConstraints.BOTH;
			add(progressBar, gridPanelTopCon6);
			gridPanelTopCon6 = null;

			GridBagConstraints gridPanelTopCon7 = new GridBagConstraints();
			gridPanelTopCon7.gridx = 1;
			gridPanelTopCon7.gridy = 13;
			gridPanelTopCon7.gridwidth = 1;
			gridPanelTopCon7.insets = margin;
			gridPanelTopCon7.fill = GridBagConstraints.BOTH;
			add(calculateButton, gridPanelTopCon7);
			gridPanelTopCon7 = null;

			GridBagConstraints gridPanelTopCon8 = new GridBagConstraints();
			gridPanelTopCon8.gridx = 1;
			gridPanelTopCon8.gridy = 14;
			gridPanelTopCon8.fill = GridBagConstraints.BOTH;
			gridPanelTopCon8.insets = margin;
			gridPanelTopCon8.gridwidth = 1;
			add(separatorBottom, gridPanelTopCon8);
			gridPanelTopCon8 = null;

			GridBagConstraints gridPanelTopConA = new GridBagConstraints();
			gridPanelTopConA.gridx = 1;
			gridPanelTopConA.gridy = 15;
			gridPanelTopConA.fill = GridBagConstraints.BOTH;
			gridPanelTopConA.insets = margin;
			gridPanelTopConA.gridwidth = 1;
			add(okButton, gridPanelTopConA);
			gridPanelTopConA = null;

			GridBagConstraints gridPanelTopConB = new GridBagConstraints();
			gridPanelTopConB.gridx = 1;
			gridPanelTopConB.gridy = 16;
			gridPanelTopConB.fill = GridBagConstraints.BOTH;
			gridPanelTopConB.insets = margin;
			gridPanelTopConB.gridwidth = 1;
			add(cancelButton, gridPanelTopConB);
			gridPanelTopConB = null;

			// The centre panel now shows the result scroll pane and tab 1 is selected. The star
			// colour branch skips this step, though attachToViewer does the same swap.
			AstroPixelProcessor.centerPanel.removeAll();
			AstroPixelProcessor.centerPanel.add(scrollPane, BorderLayout.CENTER);

			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);

		} else if (taskName.equals("Remove Vignetting Task")) {

			// Seventeen rows: the info area in row 1, the check box in row 3, the model combo in
			// row 4, and the buttons and separators after them.
			gridPanelTop.columnWidths = new int[] { 10, 210, 10 };
			gridPanelTop.columnWeights = new double[] { 0.0, 0.0, 0.0 };
			gridPanelTop.rowHeights = new int[] { 10, 180, 10, 30, 50, 50, 50, 50, 10, 50, 10, 30, 50, 10, 50, 50, 10 };
			gridPanelTop.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, 0.0, 0.0 };

			gridPanelTopCon.gridx = 1;
			gridPanelTopCon.gridy = 1;
			gridPanelTopCon.gridwidth = 1;
			gridPanelTopCon.fill = GridBagConstraints.BOTH;
			gridPanelTopCon.insets = margin;
			add(this.infoArea, gridPanelTopCon);
			gridPanelTopCon = null;

			GridBagConstraints gridArtificialFlatCheckBoxCon = new GridBagConstraints();
			gridArtificialFlatCheckBoxCon.gridx = 1;
			gridArtificialFlatCheckBoxCon.gridwidth = 1;
			gridArtificialFlatCheckBoxCon.fill = GridBagConstraints.VERTICAL;
			gridArtificialFlatCheckBoxCon.gridy = 3;
			gridArtificialFlatCheckBoxCon.anchor = GridBagConstraints.CENTER;
			gridArtificialFlatCheckBoxCon.insets = margin;
			add(this.artificialFlatCheckBox, gridArtificialFlatCheckBoxCon);
			gridArtificialFlatCheckBoxCon = null;

			GridBagConstraints gridPanelTopCon0 = new GridBagConstraints();
			gridPanelTopCon0.gridx = 1;
			gridPanelTopCon0.gridy = 4;
			gridPanelTopCon0.fill = GridBagConstraints.BOTH;
			gridPanelTopCon0.insets = margin;
			gridPanelTopCon0.gridwidth = 1;
			add(vignettingModelCombo, gridPanelTopCon0);
			gridPanelTopCon0 = null;

			GridBagConstraints gridPanelTopCon0A = new GridBagConstraints();
			gridPanelTopCon0A.gridx = 1;
			gridPanelTopCon0A.gridy = 5;
			gridPanelTopCon0A.gridwidth = 1;
			gridPanelTopCon0A.insets = margin;
			gridPanelTopCon0A.fill = GridBagConstraints.BOTH;
			add(undoButton, gridPanelTopCon0A);
			gridPanelTopCon0A = null;

			GridBagConstraints gridPanelTopCon1 = new GridBagConstraints();
			gridPanelTopCon1.gridx = 1;
			gridPanelTopCon1.gridy = 6;
			gridPanelTopCon1.fill = GridBagConstraints.BOTH;
			gridPanelTopCon1.insets = margin;
			gridPanelTopCon1.gridwidth = 1;
			add(removeYellowButton, gridPanelTopCon1);
			gridPanelTopCon1 = null;

			GridBagConstraints gridPanelTopCon2 = new GridBagConstraints();
			gridPanelTopCon2.gridx = 1;
			gridPanelTopCon2.gridy = 7;
			gridPanelTopCon2.fill = GridBagConstraints.BOTH;
			gridPanelTopCon2.gridwidth = 1;
			gridPanelTopCon2.insets = margin;
			add(removeRedButton, gridPanelTopCon2);
			gridPanelTopCon2 = null;

			GridBagConstraints gridPanelTopCon3 = new GridBagConstraints();
			gridPanelTopCon3.gridx = 1;
			gridPanelTopCon3.gridy = 8;
			gridPanelTopCon3.fill = GridBagConstraints.BOTH;
			gridPanelTopCon3.insets = margin;
			gridPanelTopCon3.gridwidth = 1;
			add(separatorTop, gridPanelTopCon3);
			gridPanelTopCon3 = null;

			GridBagConstraints gridPanelTopCon4 = new GridBagConstraints();
			gridPanelTopCon4.gridx = 1;
			gridPanelTopCon4.gridy = 9;
			gridPanelTopCon4.gridwidth = 1;
			gridPanelTopCon4.insets = margin;
			gridPanelTopCon4.fill = GridBagConstraints.BOTH;
			add(showModelToggle, gridPanelTopCon4);
			gridPanelTopCon4 = null;

			GridBagConstraints gridPanelTopCon5 = new GridBagConstraints();
			gridPanelTopCon5.gridx = 1;
			gridPanelTopCon5.gridy = 10;
			gridPanelTopCon5.fill = GridBagConstraints.BOTH;
			gridPanelTopCon5.insets = margin;
			gridPanelTopCon5.gridwidth = 1;
			add(separatorMiddle, gridPanelTopCon5);
			gridPanelTopCon5 = null;

			GridBagConstraints gridPanelTopCon6 = new GridBagConstraints();
			gridPanelTopCon6.gridx = 1;
			gridPanelTopCon6.gridy = 11;
			gridPanelTopCon6.gridwidth = 1;
			gridPanelTopCon6.insets = margin;
			gridPanelTopCon6.fill = GridBagConstraints.BOTH;
			add(progressBar, gridPanelTopCon6);
			gridPanelTopCon6 = null;

			GridBagConstraints gridPanelTopCon7 = new GridBagConstraints();
			gridPanelTopCon7.gridx = 1;
			gridPanelTopCon7.gridy = 12;
			gridPanelTopCon7.gridwidth = 1;
			gridPanelTopCon7.insets = margin;
			gridPanelTopCon7.fill = GridBagConstraints.BOTH;
			add(calculateButton, gridPanelTopCon7);
			gridPanelTopCon7 = null;

			GridBagConstraints gridPanelTopCon8 = new GridBagConstraints();
			gridPanelTopCon8.gridx = 1;
			gridPanelTopCon8.gridy = 13;
			gridPanelTopCon8.fill = GridBagConstraints.BOTH;
			gridPanelTopCon8.insets = margin;
			gridPanelTopCon8.gridwidth = 1;
			add(separatorBottom, gridPanelTopCon8);
			gridPanelTopCon8 = null;

			GridBagConstraints gridPanelTopConA = new GridBagConstraints();
			gridPanelTopConA.gridx = 1;
			gridPanelTopConA.gridy = 14;
			gridPanelTopConA.fill = GridBagConstraints.BOTH;
			gridPanelTopConA.insets = margin;
			gridPanelTopConA.gridwidth = 1;
			add(okButton, gridPanelTopConA);
			gridPanelTopConA = null;

			GridBagConstraints gridPanelTopConB = new GridBagConstraints();
			gridPanelTopConB.gridx = 1;
			gridPanelTopConB.gridy = 15;
			gridPanelTopConB.fill = GridBagConstraints.BOTH;
			gridPanelTopConB.insets = margin;
			gridPanelTopConB.gridwidth = 1;
			add(cancelButton, gridPanelTopConB);
			gridPanelTopConB = null;

			AstroPixelProcessor.centerPanel.removeAll();
			AstroPixelProcessor.centerPanel.add(scrollPane, BorderLayout.CENTER);

			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);

		} else if (taskName.equals("Calibrate Background Task") | this.taskName.equals("Sample Background Task")
				| this.taskName.equals("Stack Sample Illumination Correction Task")) {

			// Eleven rows shared by the three tasks that need no extra controls: info area, undo,
			// progress, calculate, OK and cancel, with separators between them.
			gridPanelTop.columnWidths = new int[] { 10, 210, 10 };
			gridPanelTop.columnWeights = new double[] { 0.0, 0.0, 0.0 };
			gridPanelTop.rowHeights = new int[] { 10, 180, 10, 50, 10, 30, 50, 10, 50, 50, 10 };
			gridPanelTop.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };

			gridPanelTopCon.gridx = 1;
			gridPanelTopCon.gridy = 1;
			gridPanelTopCon.gridwidth = 1;
			gridPanelTopCon.fill = GridBagConstraints.BOTH;
			gridPanelTopCon.insets = margin;
			add(this.infoArea, gridPanelTopCon);
			gridPanelTopCon = null;

			GridBagConstraints gridPanelTopCon0A = new GridBagConstraints();
			gridPanelTopCon0A.gridx = 1;
			gridPanelTopCon0A.gridy = 3;
			gridPanelTopCon0A.gridwidth = 1;
			gridPanelTopCon0A.insets = margin;
			gridPanelTopCon0A.fill = GridBagConstraints.BOTH;
			add(undoButton, gridPanelTopCon0A);
			gridPanelTopCon0A = null;

			GridBagConstraints gridPanelTopCon3 = new GridBagConstraints();
			gridPanelTopCon3.gridx = 1;
			gridPanelTopCon3.gridy = 4;
			gridPanelTopCon3.fill = GridBagConstraints.BOTH;
			gridPanelTopCon3.insets = margin;
			gridPanelTopCon3.gridwidth = 1;
			add(this.separatorTop, gridPanelTopCon3);
			gridPanelTopCon3 = null;

			GridBagConstraints gridPanelTopCon6 = new GridBagConstraints();
			gridPanelTopCon6.gridx = 1;
			gridPanelTopCon6.gridy = 5;
			gridPanelTopCon6.gridwidth = 1;
			gridPanelTopCon6.insets = margin;
			gridPanelTopCon6.fill = GridBagConstraints.BOTH;
			add(this.progressBar, gridPanelTopCon6);
			gridPanelTopCon6 = null;

			GridBagConstraints gridPanelTopCon7 = new GridBagConstraints();
			gridPanelTopCon7.gridx = 1;
			gridPanelTopCon7.gridy = 6;
			gridPanelTopCon7.gridwidth = 1;
			gridPanelTopCon7.insets = margin;
			gridPanelTopCon7.fill = GridBagConstraints.BOTH;
			add(this.calculateButton, gridPanelTopCon7);
			gridPanelTopCon7 = null;

			GridBagConstraints gridPanelTopCon8 = new GridBagConstraints();
			gridPanelTopCon8.gridx = 1;
			gridPanelTopCon8.gridy = 7;
			gridPanelTopCon8.fill = GridBagConstraints.BOTH;
			gridPanelTopCon8.insets = margin;
			gridPanelTopCon8.gridwidth = 1;
			add(this.separatorMiddle, gridPanelTopCon8);
			gridPanelTopCon8 = null;

			GridBagConstraints gridPanelTopConA = new GridBagConstraints();
			gridPanelTopConA.gridx = 1;
			gridPanelTopConA.gridy = 8;
			gridPanelTopConA.fill = GridBagConstraints.BOTH;
			gridPanelTopConA.insets = margin;
			gridPanelTopConA.gridwidth = 1;
			add(this.okButton, gridPanelTopConA);
			gridPanelTopConA = null;

			GridBagConstraints gridPanelTopConB = new GridBagConstraints();
			gridPanelTopConB.gridx = 1;
			gridPanelTopConB.gridy = 9;
			gridPanelTopConB.fill = GridBagConstraints.BOTH;
			gridPanelTopConB.insets = margin;
			gridPanelTopConB.gridwidth = 1;
			add(this.cancelButton, gridPanelTopConB);
			gridPanelTopConB = null;

			AstroPixelProcessor.centerPanel.removeAll();
			AstroPixelProcessor.centerPanel.add(scrollPane, BorderLayout.CENTER);

			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);

		} else if (taskName.equals("Star Color Calibration Task")) {

			// Twenty-eight rows, since the star colour controls stack each slider above its own
			// value label.
			gridPanelTop.columnWidths = new int[] { 10, 210, 10 };
			gridPanelTop.columnWeights = new double[] { 0.0, 0.0, 0.0 };
			gridPanelTop.rowHeights = new int[] { 10, 180, 20, 50, 20, 30, 20, 30, 20, 30, 30, 20, 30, 20, 30, 30, 20,
					30, 20, 30, 50, 10, 30, 50, 10, 50, 50, 10 };
			gridPanelTop.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };

			gridPanelTopCon.gridx = 1;
			gridPanelTopCon.gridy = 1;
			gridPanelTopCon.gridwidth = 1;
			gridPanelTopCon.fill = GridBagConstraints.BOTH;
			gridPanelTopCon.insets = margin;
			add(this.infoArea, gridPanelTopCon);
			gridPanelTopCon = null;

			GridBagConstraints gridCalibrationModeLabelCon = new GridBagConstraints();
			gridCalibrationModeLabelCon.gridx = 1;
			gridCalibrationModeLabelCon.gridy = 2;
			gridCalibrationModeLabelCon.gridwidth = 1;
			gridCalibrationModeLabelCon.anchor = GridBagConstraints.CENTER;
			gridCalibrationModeLabelCon.insets = margin;
			add(calibrationModeLabel, gridCalibrationModeLabelCon);
			gridCalibrationModeLabelCon = null;

			GridBagConstraints gridCalibrationModeComboCon = new GridBagConstraints();
			gridCalibrationModeComboCon.gridx = 1;
			gridCalibrationModeComboCon.gridy = 3;
			gridCalibrationModeComboCon.gridwidth = 1;
			gridCalibrationModeComboCon.insets = margin;
			gridCalibrationModeComboCon.fill = GridBagConstraints.BOTH;
			add(calibrationModeCombo, gridCalibrationModeComboCon);
			gridCalibrationModeComboCon = null;

			GridBagConstraints gridKappaSliderCon = new GridBagConstraints();
			gridKappaSliderCon.gridx = 1;
			gridKappaSliderCon.gridy = 4;
			gridKappaSliderCon.gridwidth = 1;
			gridKappaSliderCon.insets = margin;
			gridKappaSliderCon.fill = GridBagConstraints.BOTH;
			add(kappaSlider , gridKappaSliderCon);
			gridKappaSliderCon = null;

			GridBagConstraints gridKappaLabelCon = new GridBagConstraints();
			gridKappaLabelCon.gridx = 1;
			gridKappaLabelCon.gridy = 5;
			gridKappaLabelCon.gridwidth = 1;
			gridKappaLabelCon.insets = margin;
			gridKappaLabelCon.anchor = GridBagConstraints.CENTER;
			add(kappaLabel , gridKappaLabelCon);
			gridKappaLabelCon = null;

			GridBagConstraints gridMagentaGreenSliderCon = new GridBagConstraints();
			gridMagentaGreenSliderCon.gridx = 1;
			gridMagentaGreenSliderCon.gridy = 6;
			gridMagentaGreenSliderCon.gridwidth = 1;
			gridMagentaGreenSliderCon.insets = margin;
			gridMagentaGreenSliderCon.fill = GridBagConstraints.BOTH;
			add(magentaGreenSlider , gridMagentaGreenSliderCon);
			gridMagentaGreenSliderCon = null;

			GridBagConstraints gridMagentaGreenLabelCon = new GridBagConstraints();
			gridMagentaGreenLabelCon.gridx = 1;
			gridMagentaGreenLabelCon.gridy = 7;
			gridMagentaGreenLabelCon.gridwidth = 1;
			gridMagentaGreenLabelCon.insets = margin;
			gridMagentaGreenLabelCon.anchor = GridBagConstraints.CENTER;
			add(magentaGreenLabel , gridMagentaGreenLabelCon);
			gridMagentaGreenLabelCon = null;

			GridBagConstraints gridBlueRedSliderCon = new GridBagConstraints();
			gridBlueRedSliderCon.gridx = 1;
			gridBlueRedSliderCon.gridy = 8;
			gridBlueRedSliderCon.gridwidth = 1;
			gridBlueRedSliderCon.insets = margin;
			gridBlueRedSliderCon.fill = GridBagConstraints.BOTH;
			add(blueRedSlider , gridBlueRedSliderCon);
			gridBlueRedSliderCon = null;

			GridBagConstraints gridBlueRedLabelCon = new GridBagConstraints();
			gridBlueRedLabelCon.gridx = 1;
			gridBlueRedLabelCon.gridy = 9;
			gridBlueRedLabelCon.gridwidth = 1;
			gridBlueRedLabelCon.insets = margin;
			gridBlueRedLabelCon.anchor = GridBagConstraints.CENTER;
			add(blueRedLabel , gridBlueRedLabelCon);
			gridBlueRedLabelCon = null;

			GridBagConstraints gridBgVsGrCon = new GridBagConstraints();
			gridBgVsGrCon.gridx = 1;
			gridBgVsGrCon.gridy = 10;
			gridBgVsGrCon.gridwidth = 1;
			gridBgVsGrCon.insets = margin;
			gridBgVsGrCon.fill = GridBagConstraints.CENTER;
			add(bgVsGrLabel , gridBgVsGrCon);
			gridBgVsGrCon = null;
			
			GridBagConstraints gridSlopeSliderCon = new GridBagConstraints();
			gridSlopeSliderCon.gridx = 1;
			gridSlopeSliderCon.gridy = 11;
			gridSlopeSliderCon.gridwidth = 1;
			gridSlopeSliderCon.insets = margin;
			gridSlopeSliderCon.fill = GridBagConstraints.BOTH;
			add(slopeSlider , gridSlopeSliderCon);
			gridSlopeSliderCon = null;

			GridBagConstraints gridSlopeLabelCon = new GridBagConstraints();
			gridSlopeLabelCon.gridx = 1;
			gridSlopeLabelCon.gridy = 12;
			gridSlopeLabelCon.gridwidth = 1;
			gridSlopeLabelCon.insets = margin;
			gridSlopeLabelCon.anchor = GridBagConstraints.CENTER;
			add(slopeLabel , gridSlopeLabelCon);
			gridSlopeLabelCon = null;

			GridBagConstraints gridConstantSliderCon = new GridBagConstraints();
			gridConstantSliderCon.gridx = 1;
			gridConstantSliderCon.gridy = 13;
			gridConstantSliderCon.gridwidth = 1;
			gridConstantSliderCon.insets = margin;
			gridConstantSliderCon.fill = GridBagConstraints.BOTH;
			add(constantSlider , gridConstantSliderCon);
			gridConstantSliderCon = null;

			GridBagConstraints gridConstantLabelCon = new GridBagConstraints();
			gridConstantLabelCon.gridx = 1;
			gridConstantLabelCon.gridy = 14;
			gridConstantLabelCon.gridwidth = 1;
			gridConstantLabelCon.insets = margin;
			gridConstantLabelCon.anchor = GridBagConstraints.CENTER;
			add(constantLabel , gridConstantLabelCon);
			gridConstantLabelCon = null;
			
			GridBagConstraints gridBrVsGrCon = new GridBagConstraints();
			gridBrVsGrCon.gridx = 1;
			gridBrVsGrCon.gridy = 15;
			gridBrVsGrCon.gridwidth = 1;
			gridBrVsGrCon.insets = margin;
			gridBrVsGrCon.fill = GridBagConstraints.CENTER;
			add(brVsGrLabel , gridBrVsGrCon);
			gridBrVsGrCon = null;
						
			GridBagConstraints gridSlope2SliderCon = new GridBagConstraints();
			gridSlope2SliderCon.gridx = 1;
			gridSlope2SliderCon.gridy = 16;
			gridSlope2SliderCon.gridwidth = 1;
			gridSlope2SliderCon.insets = margin;
			gridSlope2SliderCon.fill = GridBagConstraints.BOTH;
			add(slope2Slider , gridSlope2SliderCon);
			gridSlope2SliderCon = null;

			GridBagConstraints gridSlope2LabelCon = new GridBagConstraints();
			gridSlope2LabelCon.gridx = 1;
			gridSlope2LabelCon.gridy = 17;
			gridSlope2LabelCon.gridwidth = 1;
			gridSlope2LabelCon.insets = margin;
			gridSlope2LabelCon.anchor = GridBagConstraints.CENTER;
			add(slope2Label , gridSlope2LabelCon);
			gridSlope2LabelCon = null;

			GridBagConstraints gridConstant2SliderCon = new GridBagConstraints();
			gridConstant2SliderCon.gridx = 1;
			gridConstant2SliderCon.gridy = 18;
			gridConstant2SliderCon.gridwidth = 1;
			gridConstant2SliderCon.insets = margin;
			gridConstant2SliderCon.fill = GridBagConstraints.BOTH;
			add(constant2Slider , gridConstant2SliderCon);
			gridConstant2SliderCon = null;

			GridBagConstraints gridConstant2LabelCon = new GridBagConstraints();
			gridConstant2LabelCon.gridx = 1;
			gridConstant2LabelCon.gridy = 19;
			gridConstant2LabelCon.gridwidth = 1;
			gridConstant2LabelCon.insets = margin;
			gridConstant2LabelCon.anchor = GridBagConstraints.CENTER;
			add(constant2Label , gridConstant2LabelCon);
			gridConstant2LabelCon = null;
						
			GridBagConstraints gridPanelTopCon0A = new GridBagConstraints();
			gridPanelTopCon0A.gridx = 1;
			gridPanelTopCon0A.gridy = 20;
			gridPanelTopCon0A.gridwidth = 1;
			gridPanelTopCon0A.insets = new Insets(5, 5, 5, 5);
			gridPanelTopCon0A.fill = GridBagConstraints.BOTH;
			add(undoButton, gridPanelTopCon0A);
			gridPanelTopCon0A = null;

			GridBagConstraints gridPanelTopCon3 = new GridBagConstraints();
			gridPanelTopCon3.gridx = 1;
			gridPanelTopCon3.gridy = 21;
			gridPanelTopCon3.fill = GridBagConstraints.BOTH;
			gridPanelTopCon3.insets = margin;
			gridPanelTopCon3.gridwidth = 1;
			add(separatorTop, gridPanelTopCon3);
			gridPanelTopCon3 = null;

			GridBagConstraints gridPanelTopCon6 = new GridBagConstraints();
			gridPanelTopCon6.gridx = 1;
			gridPanelTopCon6.gridy = 22;
			gridPanelTopCon6.gridwidth = 1;
			gridPanelTopCon6.insets = margin;
			gridPanelTopCon6.fill = GridBagConstraints.BOTH;
			add(progressBar, gridPanelTopCon6);
			gridPanelTopCon6 = null;

			GridBagConstraints gridPanelTopCon7 = new GridBagConstraints();
			gridPanelTopCon7.gridx = 1;
			gridPanelTopCon7.gridy = 23;
			gridPanelTopCon7.gridwidth = 1;
			gridPanelTopCon7.insets = margin;
			gridPanelTopCon7.fill = GridBagConstraints.BOTH;
			add(calculateButton, gridPanelTopCon7);
			gridPanelTopCon7 = null;

			GridBagConstraints gridPanelTopCon8 = new GridBagConstraints();
			gridPanelTopCon8.gridx = 1;
			gridPanelTopCon8.gridy = 24;
			gridPanelTopCon8.fill = GridBagConstraints.BOTH;
			gridPanelTopCon8.insets = margin;
			gridPanelTopCon8.gridwidth = 1;
			add(separatorMiddle, gridPanelTopCon8);
			gridPanelTopCon8 = null;

			GridBagConstraints gridPanelTopConA = new GridBagConstraints();
			gridPanelTopConA.gridx = 1;
			gridPanelTopConA.gridy = 25;
			gridPanelTopConA.fill = GridBagConstraints.BOTH;
			gridPanelTopConA.insets = margin;
			gridPanelTopConA.gridwidth = 1;
			add(okButton, gridPanelTopConA);
			gridPanelTopConA = null;

			GridBagConstraints gridPanelTopConB = new GridBagConstraints();
			gridPanelTopConB.gridx = 1;
			gridPanelTopConB.gridy = 26;
			gridPanelTopConB.fill = GridBagConstraints.BOTH;
			gridPanelTopConB.insets = margin;
			gridPanelTopConB.gridwidth = 1;
			add(cancelButton, gridPanelTopConB);
			gridPanelTopConB = null;

		}

		// Queued on the event thread, so scrolling happens after the panel's components exist.
		SwingUtilities.invokeLater(new ScrollToBottomRunnable(this));

		// Every task except star colour calibration first runs the neutralize step on this panel's
		// executor.
		if (this.taskName.equals("Remove Light Pollution/ Gradients Task")
				| this.taskName.equals("Remove Vignetting Task") | this.taskName.equals("Calibrate Background Task")
				| this.taskName.equals("Sample Background Task")
				| this.taskName.equals("Stack Sample Illumination Correction Task")) {

			// A non-null taskData[30] brings up the confirmation. No runs the cancel handler
			// synchronously through doClick and returns. Closing the dialog matches neither case,
			// so it carries on as Yes does.
			if (taskName.equals("Calibrate Background Task") && this.taskData[30] != null) {

				JTextArea alreadyCalibratedDataArea = new JTextArea();
				alreadyCalibratedDataArea.setEditable(false);
				alreadyCalibratedDataArea.setFont(AstroPixelProcessor.defaultFont);
				alreadyCalibratedDataArea.setBackground(Color.DARK_GRAY);
				alreadyCalibratedDataArea.setForeground(new Color(204, 255, 255));
				alreadyCalibratedDataArea.append(System.lineSeparator());
				alreadyCalibratedDataArea.append("The image data is already Background Calibrated...");
				alreadyCalibratedDataArea.append(System.lineSeparator() + System.lineSeparator());
				alreadyCalibratedDataArea
						.append("The \"remove light pollution\" tool might have done it already,");
				alreadyCalibratedDataArea.append(System.lineSeparator());
				alreadyCalibratedDataArea
						.append("or... you are running this tool again on a previously calibrated result.");
				alreadyCalibratedDataArea.append(System.lineSeparator() + System.lineSeparator());
				alreadyCalibratedDataArea.append("Do you still want to perform Background Calibration on this data?");

				int choice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainWindow, alreadyCalibratedDataArea,
						"Image data is already background calibrated!", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
				alreadyCalibratedDataArea = null;

				switch (choice) {

				case JOptionPane.YES_OPTION:
					break;

				case JOptionPane.NO_OPTION:
					cancelButton.doClick();
					return;
				}

			}

			// get blocks the constructor's thread until the neutralize task ends. Because the
			// executor has one thread, any later worker queues behind it. An interrupt, a failure
			// or a cancellation runs the cancel handler and ends the session.
			NeutralizeBackgroundTask neutralizeTask = new NeutralizeBackgroundTask(this, this.taskData,
					useStackedData);
			executor.submit(neutralizeTask);
			SwingUtilities.invokeLater(new NeutralizeStartedRunnable(this));

			try {
				neutralizeTask.get();
				neutralizeTask = null;
			} catch (final InterruptedException ie) {
				cancelButton.doClick();
				return;
			} catch (final ExecutionException ee) {
				ErrorLogger.log(ee, "NeutralizeBackgroundOfImageAndSendToViewerTask");
				cancelButton.doClick();
				return;
			} catch (final CancellationException ce) {
				cancelButton.doClick();
				return;
			}

		} else if (taskName.equals("Star Color Calibration Task")) {

			// Star colour calibration needs taskData[30] to be present. It must also hold exactly
			// three values, otherwise the panel reports non-RGB data and cancels.
			if (this.taskData[30] == null) {

				JTextArea messageArea = new JTextArea();
				messageArea.setEditable(false);
				messageArea.setFont(AstroPixelProcessor.defaultFont);
				messageArea.setBackground(Color.DARK_GRAY);
				messageArea.setForeground(new Color(204, 255, 255));
				messageArea.append(System.lineSeparator());
				messageArea.append("Please execute the \"calibrate background\" tool first");
				messageArea.append(System.lineSeparator() + System.lineSeparator());
				messageArea
						.append("The \"calibrate background\" tool will calculate accurate background values");
				messageArea.append(System.lineSeparator());
				messageArea.append("and these are needed for an accurate star color calibration");
				messageArea.append(System.lineSeparator() + System.lineSeparator());

				JOptionPane.showMessageDialog(AstroPixelProcessor.mainWindow, messageArea,
						"First perfrom background calibration", JOptionPane.WARNING_MESSAGE,
						AstroPixelProcessor.dialogIcon);
				messageArea = null;
				cancelButton.doClick();
				return;

			}

			if (((double[]) this.taskData[30]).length != 3) {

				JTextArea messageArea = new JTextArea();
				messageArea.setEditable(false);
				messageArea.setFont(AstroPixelProcessor.defaultFont);
				messageArea.setBackground(Color.DARK_GRAY);
				messageArea.setForeground(new Color(204, 255, 255));
				messageArea.append(System.lineSeparator());
				messageArea.append("This is not RGB data,");
				messageArea.append(System.lineSeparator() + System.lineSeparator());
				messageArea.append("so this task can't be executed");
				messageArea.append(System.lineSeparator() + System.lineSeparator());

				JOptionPane.showMessageDialog(AstroPixelProcessor.mainWindow, messageArea, "NO RGB data",
						JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
				messageArea = null;
				cancelButton.doClick();
				return;

			}

			// The clone runs on the shared clone executor, not on this panel's executor. As in the
			// neutralize branch, a failure cancels the panel and returns.
			MakeCloneTask cloneTask = new MakeCloneTask(this, this.taskData);
			ThreadPools.cloneExecutor.submit(cloneTask);
			SwingUtilities.invokeLater(new CloneStartedRunnable(this));

			try {
				cloneTask.get();
			} catch (final InterruptedException ie) {
				cancelButton.doClick();
				return;
			} catch (final ExecutionException ee) {
				ErrorLogger.log(ee, "MakeCloneOfImageAndSendToViewerTask");
				cancelButton.doClick();
				return;
			} catch (final CancellationException ce) {
				cancelButton.doClick();
				return;
			}
			cloneTask = null;

		}

		// A cancel while the neutralize or clone step ran ends the task here.
		if (cancelled) {
			return;
		}
		// The panel is ready. The viewer is chosen here from the GL flags, and the same three-way
		// choice recurs for every redraw below.
		ThreadPools.ready = true;

		// GL available and enabled picks glViewer when the viewer is detached and fallbackViewer
		// otherwise. Without GL, cpuViewer is used.
		if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

			if (AstroPixelProcessor.imageViewerDetached) {
				ThreadPools.glViewer.activate();
			} else {
				ThreadPools.fallbackViewer.activate();
			}

		} else {
			ThreadPools.cpuViewer.activate();
		}

		if (this.taskName.equals("Remove Light Pollution/ Gradients Task")
				| this.taskName.equals("Remove Vignetting Task") | this.taskName.equals("Calibrate Background Task")
				| this.taskName.equals("Sample Background Task")
				| this.taskName.equals("Stack Sample Illumination Correction Task")) {

			// Both messages are queued on the event thread. The box tasks enable the viewer, and
			// star colour calibration shows its region selection hint.
			SwingUtilities.invokeLater(new EnableViewerRunnable(this));

		} else if (this.taskName.equals("Star Color Calibration Task")) {

			SwingUtilities.invokeLater(new StarRegionSelectorMessage(this));

		}

		// Band count and size come from the image in taskData[1]. The shared width and height stay
		// set for the session and go back to 0 when it ends.
		numBands = ((BufferedImage) taskData[1]).getRaster().getNumBands();
		ThreadPools.imageWidth = ((BufferedImage) taskData[1]).getWidth();
		ThreadPools.imageHeight = ((BufferedImage) taskData[1]).getHeight();

		if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

			if (AstroPixelProcessor.imageViewerDetached) {

				// AWT calls a listener once for each time it is registered, so removing before
				// adding leaves the viewer with exactly one registration of its own listeners. The
				// box handler is then added after ViewerOptions.apply.
				ThreadPools.glViewer.removeMouseListener(ThreadPools.glViewer);
				ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.glViewer);
				ThreadPools.glViewer.removeMouseWheelListener(ThreadPools.glViewer);
				ThreadPools.glViewer.addMouseListener(ThreadPools.glViewer);
				ThreadPools.glViewer.addMouseMotionListener(ThreadPools.glViewer);
				ThreadPools.glViewer.addMouseWheelListener(ThreadPools.glViewer);
				ViewerOptions.apply();
				ThreadPools.glViewer.addMouseListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.glViewer.addMouseMotionListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.glViewer.display();

			} else {

				ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.removeMouseWheelListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.addMouseListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.addMouseMotionListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.addMouseWheelListener(ThreadPools.fallbackViewer);
				ViewerOptions.apply();
				ThreadPools.fallbackViewer.addMouseListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.fallbackViewer.addMouseMotionListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.fallbackViewer.display();

			}

		} else {

			ThreadPools.cpuViewer.removeMouseListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.addMouseListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.addMouseMotionListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.addMouseWheelListener(ThreadPools.cpuViewer);
			ViewerOptions.apply();
			ThreadPools.cpuViewer.addMouseListener(ThreadPools.areaBoxMouseHandler);
			ThreadPools.cpuViewer.addMouseMotionListener(ThreadPools.areaBoxMouseHandler);
			ThreadPools.cpuViewer.repaint();

		}

		running = true;

		// Shows the state of the prefilled list at once, before the first mouse event arrives.
		if (sampledBoxes != null) {

			if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

				updateProgressMessage(false, false);

			} else {

				updateProgressMessage(true, false);

			}

		}

		// poll for area select boxes drawn in the viewer until OK or cancel ends the task
		while (running) {

			// Each pass clears busy and then spins until the mouse handler, or the OK or cancel
			// handler, sets it again.
			ThreadPools.areaBoxMouseHandler.busy = false;

			while (ThreadPools.areaBoxMouseHandler.busy == false) {

				try {
					// Sleeping for 5 ms between checks keeps the wait from running flat out. An
					// interrupt is ignored and the wait goes on.
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}

			}

			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {
					ThreadPools.glViewer.display();
				} else {
					ThreadPools.fallbackViewer.display();
				}

			} else {
				ThreadPools.cpuViewer.repaint();
			}

			// boxReady reports a finished drag. Its bounds arrive through the ThreadPools min and
			// max fields.
			if (ThreadPools.boxReady) {

				// For example, with minBoxSize 16, minX 100, maxX 130, minY 40 and maxY 52, the
				// width is 30 and the height is 12. That box is rejected because 12 is below 16.
				int markedWidth = ThreadPools.maxX - ThreadPools.minX;
				int markedHeight = ThreadPools.maxY - ThreadPools.minY;

				// A box that is too small is not stored. The message keeps the current count and
				// adds the size warning.
				if (markedWidth < minBoxSize | markedHeight < minBoxSize) {

					if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

						if (AstroPixelProcessor.imageViewerDetached) {
							ThreadPools.glViewer.display();
						} else {
							ThreadPools.fallbackViewer.display();
						}

					} else {
						ThreadPools.cpuViewer.repaint();
					}

					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						updateProgressMessage(false, true);

					} else {

						updateProgressMessage(true, true);
					}

				} else {

					// Slots 0 to 3 hold the box position and size, and slots 4 to 7 its bounds.
					// Slot 8 starts at 0, which both remove buttons keep.
					double[] box = new double[9];
					box[0] = ThreadPools.boxX;
					box[1] = ThreadPools.boxY;
					box[2] = ThreadPools.boxWidth;
					box[3] = ThreadPools.boxHeight;
					box[4] = ThreadPools.minX;
					box[5] = ThreadPools.maxX;
					box[6] = ThreadPools.minY;
					box[7] = ThreadPools.maxY;

					// Replacement keeps at most one box in the list.
					if (replaceBoxes == false) {

						ThreadPools.areaBoxes.add(box);
						boxesChanged = true;

					} else {

						ThreadPools.areaBoxes.clear();
						ThreadPools.areaBoxes.add(box);
						boxesChanged = true;

					}

					box = null;

					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						updateProgressMessage(false, false);

					} else {

						updateProgressMessage(true, false);
					}

				}

			} else {

				// A wake with no new box, such as OK or cancel, just refreshes the count text. It
				// shows nothing once cancelled is set.
				if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

					updateProgressMessage(false, false);

				} else {

					updateProgressMessage(true, false);
				}

			}

			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {
					ThreadPools.glViewer.display();
				} else {
					ThreadPools.fallbackViewer.display();
				}

			} else {
				ThreadPools.cpuViewer.repaint();
			}

		}

		// The box handler is removed and ViewerOptions.restore runs, and the viewer's own
		// listeners end up registered once again.
		if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

			if (AstroPixelProcessor.imageViewerDetached) {

				ThreadPools.glViewer.removeMouseListener(ThreadPools.glViewer);
				ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.glViewer);
				ThreadPools.glViewer.removeMouseWheelListener(ThreadPools.glViewer);
				ViewerOptions.restore();
				ThreadPools.glViewer.removeMouseListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.glViewer.display();
				ThreadPools.glViewer.addMouseListener(ThreadPools.glViewer);
				ThreadPools.glViewer.addMouseMotionListener(ThreadPools.glViewer);
				ThreadPools.glViewer.addMouseWheelListener(ThreadPools.glViewer);

			} else {

				ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.removeMouseWheelListener(ThreadPools.fallbackViewer);
				ViewerOptions.restore();
				ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.areaBoxMouseHandler);
				ThreadPools.fallbackViewer.display();
				ThreadPools.fallbackViewer.addMouseListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.addMouseMotionListener(ThreadPools.fallbackViewer);
				ThreadPools.fallbackViewer.addMouseWheelListener(ThreadPools.fallbackViewer);

			}

		} else {

			ThreadPools.cpuViewer.removeMouseListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
			ViewerOptions.restore();
			ThreadPools.cpuViewer.removeMouseListener(ThreadPools.areaBoxMouseHandler);
			ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.areaBoxMouseHandler);
			ThreadPools.cpuViewer.repaint();
			ThreadPools.cpuViewer.addMouseListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.addMouseMotionListener(ThreadPools.cpuViewer);
			ThreadPools.cpuViewer.addMouseWheelListener(ThreadPools.cpuViewer);

		}

		// Zero marks that no session image size is published any longer.
		ThreadPools.imageWidth = 0;
		ThreadPools.imageHeight = 0;

	}

	/**
	 * Picks one of four info texts from whether more boxes are needed and whether the last box was
	 * too small. It rebuilds the message fields on the calling thread and queues the matching
	 * runnable on the event thread, and it does nothing once cancelled is set.
	 */
	private void updateProgressMessage(boolean needmore, boolean tooSmall) {

		if (!cancelled) {

			if (needmore & !tooSmall) {

				// For example, requiredCount 5 with 3 boxes gives "Make at least 5 area select
				// boxes" and "2 still needed".
				this.requirementMessage = "Make at least " + requiredCount + " area select boxes";
				this.remainingMessage = (this.requiredCount - ThreadPools.areaBoxes.size()) + " still needed";
				SwingUtilities.invokeLater(new InfoLabelUpdateNeedMore(this));

			} else if (needmore & tooSmall) {

				this.requirementMessage = "Make at least " + requiredCount + " area select boxes";
				this.remainingMessage = (this.requiredCount - ThreadPools.areaBoxes.size()) + " still needed";
				SwingUtilities.invokeLater(new InfoLabelUpdateTooSmallNeedMore(this));

			} else if (!needmore & !tooSmall) {

				// For example, 6 boxes give "6 area select boxes created".
				this.createdMessage = ThreadPools.areaBoxes.size() + " area select boxes created";
				SwingUtilities.invokeLater(new InfoLabelUpdateEnough(this));

			} else if (!needmore & tooSmall) {

				this.createdMessage = ThreadPools.areaBoxes.size() + " area select boxes created";
				SwingUtilities.invokeLater(new InfoLabelUpdateTooSmallEnough(this));

			}

		}

	}

	/**
	 * Shows this panel in the tools area in place of the tool buttons. With the viewer in its own
	 * window, the divider location is saved and the right panel is removed; detachFromViewer restores
	 * both, so the two calls must be paired.
	 */
	final void attachToViewer() {

		this.setOpaque(true);
		AstroPixelProcessor.viewerScroll.setViewportView(this);
		AstroPixelProcessor.viewerScroll.setVisible(true);
		AstroPixelProcessor.toolsPanel.remove(AstroPixelProcessor.loadingPanel);
		AstroPixelProcessor.toolsPanel.add(AstroPixelProcessor.viewerScroll);
		AstroPixelProcessor.toolsPanel.updateUI();
		AstroPixelProcessor.loadingPanel.setVisible(false);

		AstroPixelProcessor.showTaskPanel = true;

		// A detached viewer needs no right panel, so its divider position is saved for
		// detachFromViewer and the divider is hidden at size 0.
		if (AstroPixelProcessor.imageViewerDetached) {

			AstroPixelProcessor.savedDivider = AstroPixelProcessor.splitPane.getDividerLocation();
			AstroPixelProcessor.splitPane.remove(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.splitPane.setDividerSize(0);

		}

		AstroPixelProcessor.centerPanel.removeAll();
		AstroPixelProcessor.centerPanel.add(scrollPane, BorderLayout.CENTER);

		AstroPixelProcessor.tabbedPane.setSelectedIndex(1);

		// The double overload sets the divider as a proportion of the split size. A divider left
		// under 100 pixels is reset to dividerRatio.
		if (AstroPixelProcessor.splitPane.getDividerLocation() < 100) {
			AstroPixelProcessor.splitPane.setDividerLocation(dividerRatio);
		}

	}

	/**
	 * Undoes attachToViewer: the tool buttons come back and the centre shows the empty panel.
	 */
	final void detachFromViewer() {

		AstroPixelProcessor.loadingPanel.setVisible(true);
		AstroPixelProcessor.toolsPanel.remove(AstroPixelProcessor.viewerScroll);
		AstroPixelProcessor.toolsPanel.add(AstroPixelProcessor.loadingPanel);
		AstroPixelProcessor.toolsPanel.updateUI();
		AstroPixelProcessor.viewerScroll.setVisible(false);
		AstroPixelProcessor.viewerScroll.remove(this);

		AstroPixelProcessor.centerPanel.removeAll();
		AstroPixelProcessor.centerPanel.add(AstroPixelProcessor.placeholderPanel, BorderLayout.CENTER);

		AstroPixelProcessor.showTaskPanel = false;

		// Puts back the right panel and the saved divider position, and gives the divider its size
		// of 24 again.
		if (AstroPixelProcessor.imageViewerDetached) {

			AstroPixelProcessor.splitPane.setRightComponent(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.splitPane.setDividerLocation(AstroPixelProcessor.savedDivider);
			AstroPixelProcessor.splitPane.setDividerSize(24);
		}
	}

	/**
	 * Set by OK for the light pollution and vignetting tasks. It is null before that, after
	 * cancel, or when the worker's get failed.
	 */
	public Object[] getResult() {
		return this.result;
	}

	/**
	 * Set by OK for the background and star colour tasks. It is null before that, after cancel, or
	 * when get failed.
	 */
	public Object[] getCalibratedResult() {
		return this.calibratedResult;
	}

	/**
	 * Each row is an image pixel rectangle [x1, x2, y1, y2] and needs at least four entries. Slots
	 * 0 to 3 of the stored box stay 0.
	 */
	public void addBoxes(int[][] boxes) {

		// The rows are image pixels while slots 4 to 7 hold viewer coordinates, so each row goes
		// through the inverse of the mapping getBoxCoordinates applies.
		AffineTransform toImage = viewerToImageTransform();

		for (int i = 0; i < boxes.length; i++) {

			double[] box = new double[9];

			// The four numbers form two points, (x1, y1) and (x2, y2), so both corners go through
			// the transform together.
			double[] corners = { boxes[i][0], boxes[i][2], boxes[i][1], boxes[i][3] };
			if (toImage != null) {
				try {
					// If the transform cannot be inverted, the exception is swallowed and the
					// image values are stored unchanged.
					toImage.inverseTransform(corners, 0, corners, 0, 2);
				} catch (NoninvertibleTransformException ex) {
				}
			}
			// Min and max are taken after the transform, so the stored bounds stay ordered even if
			// the mapping flips an axis.
			box[4] = Math.min(corners[0], corners[2]);
			box[5] = Math.max(corners[0], corners[2]);
			box[6] = Math.min(corners[1], corners[3]);
			box[7] = Math.max(corners[1], corners[3]);
			// A score of 0 keeps the box through both remove buttons, which drop only scores above
			// 1 or above 2.
			box[8] = 0d;
			ThreadPools.areaBoxes.add(box);
			boxesChanged = true;
			box = null;

		}

	}

	/**
	 * The viewer-to-image transform of the active viewer, or null at scale 1 where
	 * getBoxCoordinates uses the stored coordinates unchanged.
	 */
	static AffineTransform viewerToImageTransform() {

		// Uses the same three-way viewer choice as everywhere else and the same transform call as
		// getBoxCoordinates, with null whenever the chosen viewer's scale is 1.
		if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

			if (AstroPixelProcessor.imageViewerDetached) {
				return ThreadPools.glViewer.scale != 1 ? GlImageViewer.transform(GlImageViewer.viewZoom,
						GlImageViewer.viewOffsetX, GlImageViewer.viewOffsetY, true) : null;
			}
			return ThreadPools.fallbackViewer.scale != 1 ? GlFallbackImageViewer.transform(GlFallbackImageViewer.viewZoom,
					GlFallbackImageViewer.viewOffsetX, GlFallbackImageViewer.viewOffsetY, true) : null;
		}
		return ThreadPools.cpuViewer.scale != 1 ? CpuImageViewer.transform(CpuImageViewer.viewZoom,
				CpuImageViewer.viewOffsetX, CpuImageViewer.viewOffsetY, true) : null;
	}

	/**
	 * Turns each stored box into an image pixel row [x1, x2, y1, y2] through the active viewer's
	 * transform, rounds it, orders it and caps it to the image. The row order matches the rows
	 * addBoxes accepts, so its output can be fed back in.
	 */
	public int[][] getBoxCoordinates() {

		double[] box;
		AffineTransform transform;

		// The size of the image in taskData[1] sets the upper limits applied to every row.
		int imageWidth = ((BufferedImage) taskData[1]).getWidth();
		int imageHeight = ((BufferedImage) taskData[1]).getHeight();

		// One row per box, in list order. An empty list gives an empty array.
		int[][] boxCoordinates = new int[ThreadPools.areaBoxes.size()][4];

		for (int index = 0; index < ThreadPools.areaBoxes.size(); index++) {

			box = ThreadPools.areaBoxes.get(index);

			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {

					if (ThreadPools.glViewer.scale != 1) {

						transform = GlImageViewer.transform(GlImageViewer.viewZoom, GlImageViewer.viewOffsetX,
								GlImageViewer.viewOffsetY, true);

						// getMatrix fills {m00, m10, m01, m11, m02, m12}, so the lines below
						// compute x' = m00 x + m01 y + m02 and y' = m10 x + m11 y + m12 for both
						// corners.
						double[] matrix = new double[6];
						transform.getMatrix(matrix);
						transform = null;

						// For example, with a matrix {2, 0, 0, 2, 10, 20}, box[4] of 50 and box[6]
						// of 30 give i1 = 110 and j1 = 80.
						double i1 = ((matrix[0] * box[4]) + (matrix[2] * box[6])) + matrix[4];
						double j1 = ((matrix[1] * box[4]) + (matrix[3] * box[6])) + matrix[5];
						double i2 = ((matrix[0] * box[5]) + (matrix[2] * box[7])) + matrix[4];
						double j2 = ((matrix[1] * box[5]) + (matrix[3] * box[7])) + matrix[5];

						// The swaps keep the first value of each pair the smaller one, even if the
						// matrix flips an axis.
						if (i2 < i1) {
							double dummy = i2;
							i2 = i1;
							i1 = dummy;
						}

						if (j2 < j1) {
							double dummy = j2;
							j2 = j1;
							j1 = dummy;
						}

						// Rounding is to the nearest pixel, so 12.7 becomes 13.
						boxCoordinates[index][0] = (int) Math.round(i1);
						boxCoordinates[index][1] = (int) Math.round(i2);
						boxCoordinates[index][2] = (int) Math.round(j1);
						boxCoordinates[index][3] = (int) Math.round(j2);
						matrix = null;

					} else {

						// At scale 1 the stored values are cast instead, which truncates, so 12.7
						// becomes 12.
						boxCoordinates[index][0] = (int) box[4];
						boxCoordinates[index][1] = (int) box[5];
						boxCoordinates[index][2] = (int) box[6];
						boxCoordinates[index][3] = (int) box[7];
					}

				} else {

					// The same mapping, ordering and rounding as the detached GL branch, but with
					// the fallback viewer's transform.
					if (ThreadPools.fallbackViewer.scale != 1) {

						transform = GlFallbackImageViewer.transform(GlFallbackImageViewer.viewZoom,
								GlFallbackImageViewer.viewOffsetX, GlFallbackImageViewer.viewOffsetY, true);

						double[] matrix = new double[6];
						transform.getMatrix(matrix);
						transform = null;

						double i1 = ((matrix[0] * box[4]) + (matrix[2] * box[6])) + matrix[4];
						double j1 = ((matrix[1] * box[4]) + (matrix[3] * box[6])) + matrix[5];
						double i2 = ((matrix[0] * box[5]) + (matrix[2] * box[7])) + matrix[4];
						double j2 = ((matrix[1] * box[5]) + (matrix[3] * box[7])) + matrix[5];

						if (i2 < i1) {

							double dummy = i2;
							i2 = i1;
							i1 = dummy;

						}

						if (j2 < j1) {

							double dummy = j2;
							j2 = j1;
							j1 = dummy;

						}

						boxCoordinates[index][0] = (int) Math.round(i1);
						boxCoordinates[index][1] = (int) Math.round(i2);
						boxCoordinates[index][2] = (int) Math.round(j1);
						boxCoordinates[index][3] = (int) Math.round(j2);

					} else {

						boxCoordinates[index][0] = (int) box[4];
						boxCoordinates[index][1] = (int) box[5];
						boxCoordinates[index][2] = (int) box[6];
						boxCoordinates[index][3] = (int) box[7];

					}

				}

			} else {

				// The same mapping, ordering and rounding, using the CPU viewer's transform.
				if (ThreadPools.cpuViewer.scale != 1) {

					transform = CpuImageViewer.transform(CpuImageViewer.viewZoom, CpuImageViewer.viewOffsetX,
							CpuImageViewer.viewOffsetY, true);

					double[] matrix = new double[6];
					transform.getMatrix(matrix);
					transform = null;

					double i1 = ((matrix[0] * box[4]) + (matrix[2] * box[6])) + matrix[4];
					double j1 = ((matrix[1] * box[4]) + (matrix[3] * box[6])) + matrix[5];
					double i2 = ((matrix[0] * box[5]) + (matrix[2] * box[7])) + matrix[4];
					double j2 = ((matrix[1] * box[5]) + (matrix[3] * box[7])) + matrix[5];

					if (i2 < i1) {
						double dummy = i2;
						i2 = i1;
						i1 = dummy;

					}

					if (j2 < j1) {
						double dummy = j2;

						j2 = j1;
						j1 = dummy;

					}

					boxCoordinates[index][0] = (int) Math.round(i1);
					boxCoordinates[index][1] = (int) Math.round(i2);
					boxCoordinates[index][2] = (int) Math.round(j1);
					boxCoordinates[index][3] = (int) Math.round(j2);

				} else {

					boxCoordinates[index][0] = (int) box[4];
					boxCoordinates[index][1] = (int) box[5];
					boxCoordinates[index][2] = (int) box[6];
					boxCoordinates[index][3] = (int) box[7];

				}

			}

			box = null;

			// Only upper bounds are capped, at width minus 2 and minus 1, and height likewise. For
			// example, at width 1000 a box from 1005 to 1010 becomes 998 to 999.
			if (boxCoordinates[index][0] > (imageWidth - 2)) {
				boxCoordinates[index][0] = imageWidth - 2;
			}

			if (boxCoordinates[index][1] > (imageWidth - 1)) {
				boxCoordinates[index][1] = imageWidth - 1;
			}

			if (boxCoordinates[index][2] > (imageHeight - 2)) {
				boxCoordinates[index][2] = imageHeight - 2;
			}

			if (boxCoordinates[index][3] > (imageHeight - 1)) {
				boxCoordinates[index][3] = imageHeight - 1;
			}

		}

		return boxCoordinates;

	}

	/**
	 * Ends the panel's hold on workers, shared state and controls, and should run after the
	 * session loop has ended. The shared box list becomes null, and the undo and remove handlers
	 * check for that.
	 */
	public void dispose() {

		this.infoArea = null;

		// Each existing worker is detached before its reference is dropped, so its later progress
		// events no longer reach this panel.
		if (lightPollutionTask != null) {
			lightPollutionTask.removePropertyChangeListener(this);
			lightPollutionTask = null;
		}

		if (backgroundTask != null) {
			backgroundTask.removePropertyChangeListener(this);
			backgroundTask = null;
		}

		if (sampleTask != null) {
			sampleTask.removePropertyChangeListener(this);
			sampleTask = null;
		}

		if (vignettingTask != null) {
			vignettingTask.removePropertyChangeListener(this);
			vignettingTask = null;
		}

		if (starColorTask != null) {
			starColorTask.removePropertyChangeListener(this);
			starColorTask = null;
		}

		if (progressDialog != null) {
			progressDialog.close();
			progressDialog = null;
		}

		ThreadPools.active = false;
		ThreadPools.areaBoxes = null;
		this.title = null;
		this.taskData = null;
		this.requirementMessage = null;
		this.remainingMessage = null;
		this.createdMessage = null;
		this.tooSmallMessage = null;
		this.sizeMessage = null;
		this.okButton = null;
		this.calculateButton = null;
		this.cancelButton = null;
		this.removeYellowButton = null;
		this.removeRedButton = null;
		this.undoButton = null;
		this.progressBar = null;
		this.flexibilityLabel = null;
		this.flexibilitySlider = null;
		// shutdown refuses new submissions but lets tasks already queued finish.
		this.executor.shutdown();
		this.executor = null;
		resultArea = null;
		pendingMessage = null;
		this.result = null;
		this.calibratedResult = null;
		this.sampleResult = null;
		this.sampledBoxes = null;
		this.calibrationModeLabel = null;
		this.calibrationModeCombo = null;
		this.magentaGreenLabel = null;
		this.magentaGreenSlider = null;
		this.blueRedLabel = null;
		this.blueRedSlider = null;
		this.kappaLabel = null;
		this.kappaSlider = null;
		this.artificialFlatCheckBox = null;

		// The refresh is queued on the event thread, so it runs after this method returns.
		SwingUtilities.invokeLater(new RefreshRunnable(this));

	}

	/**
	 * Workers report progress under the property name "progress". The Integer value goes straight
	 * into the 0 to 100 bar.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		if ("progress" == evt.getPropertyName()) {

			int progress = (Integer) evt.getNewValue();

			progressBar.setValue(progress);

		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// OK collects the current task's result. It ends the loop only when the list meets
		// requiredCount; otherwise it only wakes the loop, so the panel stays open.
		if ("Ok".equals(e.getActionCommand())) {

			// OK, calculate and cancel all run clearState first and then close any progress
			// dialog.
			ThreadPools.clearState();

			if (progressDialog != null) {
				progressDialog.close();
				progressDialog = null;
			}

			if (taskName.equals("Remove Light Pollution/ Gradients Task")) {

				// get waits for the worker if it is still running, holding the event thread until
				// it ends. A failure is logged and leaves result null.
				if (lightPollutionTask != null) {

					this.result = null;

					try {

						this.result = (Object[]) lightPollutionTask.get();

					} catch (final InterruptedException ie) {
					} catch (final ExecutionException ee) {

						ErrorLogger.log(ee, "CreateLightPollutionModelAndShowResultTask");

					} catch (final CancellationException ce) {
					}

					// Setting busy releases the polling loop's spin wait. Clearing running as well
					// makes that pass its last.
					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;
						running = false;

					} else {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;

					}

				} else {

					// No worker has run yet, so a hint is queued instead of collecting a result.
					SwingUtilities.invokeLater(new NoModelHintMessage(this));

				}

			} else if (taskName.equals("Calibrate Background Task")) {

				if (backgroundTask != null) {

					this.calibratedResult = null;

					try {

						this.calibratedResult = (Object[]) backgroundTask.get();

					} catch (final InterruptedException ie) {
					} catch (final ExecutionException ee) {

						ErrorLogger.log(ee, "CalibrateBackgroundAndShowResultTask");

					} catch (final CancellationException ce) {
					}

					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;
						running = false;

					} else {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;

					}

				} else {

					SwingUtilities.invokeLater(new NoBackgroundHintMessage(this));

				}

			} else if (taskName.equals("Star Color Calibration Task")) {

				if (starColorTask != null) {

					this.calibratedResult = null;

					try {

						this.calibratedResult = starColorTask.get();

					} catch (final InterruptedException ie) {
					} catch (final ExecutionException ee) {

						ErrorLogger.log(ee, "CalibrateStarColorsAndShowResultTask");

					} catch (final CancellationException ce) {
					}

					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;
						running = false;

					} else {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;

					}

				} else {

					SwingUtilities.invokeLater(new NoStarColorHintMessage(this));

				}

			} else if (taskName.equals("Sample Background Task")
					| taskName.equals("Stack Sample Illumination Correction Task")) {

				// The sample tasks also capture the box rectangles through getBoxCoordinates while
				// the shared list still exists.
				if (sampleTask != null) {

					this.sampleResult = null;
					this.sampledBoxes = null;

					try {

						this.sampleResult = (Object[]) sampleTask.get();

					} catch (final InterruptedException ie) {
					} catch (final ExecutionException ee) {

						ErrorLogger.log(ee, "SampleBackgroundTask");

					} catch (final CancellationException ce) {
					}

					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						this.sampledBoxes = getBoxCoordinates();

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;
						running = false;

					} else {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;
						SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessage(this));

					}

				} else {

					// Without a sample worker, OK only proceeds when reuseSamples is set and
					// enough boxes exist. Otherwise it shows a hint.
					if (!this.reuseSamples) {

						SwingUtilities.invokeLater(new NoSampleHintMessage(this));

					} else {

						if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

							this.sampledBoxes = getBoxCoordinates();

							ThreadPools.boxReady = false;
							ThreadPools.areaBoxMouseHandler.busy = true;
							running = false;

						} else {

							ThreadPools.boxReady = false;
							ThreadPools.areaBoxMouseHandler.busy = true;
							SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessageB(this));

						}

					}

				}

			} else if (taskName.equals("Remove Vignetting Task")) {

				if (vignettingTask != null) {

					// The check box state is recorded before get, so createArtificialFlat is set
					// even when the worker failed.
					if (this.artificialFlatCheckBox.isSelected()) {
						this.createArtificialFlat = true;
					} else {
						this.createArtificialFlat = false;
					}

					this.result = null;

					try {

						this.result = (Object[]) vignettingTask.get();

					} catch (final InterruptedException ie) {
					} catch (final ExecutionException ee) {

						ErrorLogger.log(ee, "CreateVignettModelAndShowResultTask");

					} catch (final CancellationException ce) {
					}

					if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;
						running = false;

					} else {

						ThreadPools.boxReady = false;
						ThreadPools.areaBoxMouseHandler.busy = true;

					}

				} else {

					SwingUtilities.invokeLater(new NoModelHintMessageB(this));

				}

			}

			// Redraws the active viewer after every OK press, whichever branch ran.
			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {
					ThreadPools.glViewer.display();
				} else {
					ThreadPools.fallbackViewer.display();
				}

			} else {
				ThreadPools.cpuViewer.repaint();
			}

		}

		// Calculate starts the task's worker once enough boxes exist. It refuses while a previous
		// worker is still running and otherwise replaces that worker with a new one.
		if ("calculate".equals(e.getActionCommand())) {

			ThreadPools.clearState();

			if (progressDialog != null) {
				progressDialog.close();
				progressDialog = null;
			}

			if (taskName.equals("Remove Light Pollution/ Gradients Task")) {

				if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

					if (lightPollutionTask != null) {

						if (!lightPollutionTask.isDone()) {

							SwingUtilities.invokeLater(new AlreadyCalculatingMessage(this));

						} else {

							// The bar resets to 0 and the info text and colour are saved before
							// the wait message and grey busy font replace them.
							progressBar.setValue(0);
							int flex = flexibilitySlider.getValue();
							this.savedForeground = infoArea.getForeground();
							this.savedInfoText = infoArea.getText();
							infoArea.setFont(AstroPixelProcessor.busyFont);
							infoArea.setForeground(grayColor);
							infoArea.setText(waitMessage);

							// The finished worker is detached before the new one is made, so its
							// late events cannot move the bar.
							lightPollutionTask.removePropertyChangeListener(this);
							lightPollutionTask = null;

							lightPollutionTask = new LightPollutionWorker(this, taskData, flex, true);
							lightPollutionTask.addPropertyChangeListener(this);
							executor.submit(lightPollutionTask);

						}

					} else {

						progressBar.setValue(0);
						int flex = flexibilitySlider.getValue();
						this.savedForeground = infoArea.getForeground();
						this.savedInfoText = infoArea.getText();
						infoArea.setFont(AstroPixelProcessor.busyFont);
						infoArea.setForeground(grayColor);
						infoArea.setText(waitMessage);

						lightPollutionTask = new LightPollutionWorker(this, taskData, flex, true);
						lightPollutionTask.addPropertyChangeListener(this);
						executor.submit(lightPollutionTask);

					}

				} else {

					SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessageC(this));

				}

			} else if (taskName.equals("Calibrate Background Task")) {

				if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

					if (backgroundTask != null) {

						if (!backgroundTask.isDone()) {

							SwingUtilities.invokeLater(new AlreadyCalculatingMessageB(this));

						} else {

							progressBar.setValue(0);

							this.savedForeground = infoArea.getForeground();
							this.savedInfoText = infoArea.getText();
							infoArea.setFont(AstroPixelProcessor.busyFont);
							infoArea.setForeground(grayColor);
							infoArea.setText(waitMessage);

							backgroundTask.removePropertyChangeListener(this);
							backgroundTask = null;

							backgroundTask = new BackgroundCalibrationWorker(this, taskData);
							backgroundTask.addPropertyChangeListener(this);
							executor.submit(backgroundTask);

						}

					} else {

						progressBar.setValue(0);
						this.savedForeground = infoArea.getForeground();
						this.savedInfoText = infoArea.getText();
						infoArea.setFont(AstroPixelProcessor.busyFont);
						infoArea.setForeground(grayColor);
						infoArea.setText(waitMessage);

						backgroundTask = new BackgroundCalibrationWorker(this, taskData);
						backgroundTask.addPropertyChangeListener(this);
						executor.submit(backgroundTask);

					}

				} else {

					SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessageD(this));

				}

			} else if (taskName.equals("Star Color Calibration Task")) {

				if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

					if (starColorTask != null) {

						if (!starColorTask.isDone()) {

							SwingUtilities.invokeLater(new AlreadyCalculatingMessageC(this));

						} else {

							progressBar.setValue(0);

							this.savedForeground = infoArea.getForeground();
							this.savedInfoText = infoArea.getText();
							infoArea.setFont(AstroPixelProcessor.busyFont);
							infoArea.setForeground(grayColor);
							infoArea.setText(waitMessage);

							starColorTask.removePropertyChangeListener(this);
							starColorTask = null;

							// Each slider is divided by 100. For example, slope 100 gives 1.0,
							// kappa 200 gives 2.0, and a constant of -35 gives -0.35.
							double magentaGreenVariable = ((double) magentaGreenSlider.getValue()) / 100d;
							double blueRedVariable = ((double) blueRedSlider.getValue()) / 100d;

							double bgVsGrSlope = ((double) slopeSlider.getValue()) / 100d;
							double bgVsGrConstant = ((double) constantSlider.getValue()) / 100d;
							double brVsGrSlope = ((double) slope2Slider.getValue()) / 100d;
							double brVsGrConstant = ((double) constant2Slider.getValue()) / 100d;
							double blueRedAgain = ((double) blueRedSlider.getValue()) / 100d;

							// The selected combo item is passed as the calibration function type
							// string.
							String functionType = (String) calibrationModeCombo
									.getItemAt(calibrationModeCombo.getSelectedIndex());
							
							double kappa = (double) kappaSlider.getValue() / 100d;


							starColorTask = new StarColorCalibrationTask(this, taskData, magentaGreenVariable,
									blueRedVariable, bgVsGrSlope, bgVsGrConstant, brVsGrSlope, brVsGrConstant,
									blueRedAgain, functionType, kappa);

							starColorTask.addPropertyChangeListener(this);
							executor.submit(starColorTask);

						}

					} else {

						progressBar.setValue(0);

						this.savedForeground = infoArea.getForeground();
						this.savedInfoText = infoArea.getText();
						infoArea.setFont(AstroPixelProcessor.busyFont);
						infoArea.setForeground(grayColor);
						infoArea.setText(waitMessage);

						double magentaGreenVariable = ((double) magentaGreenSlider.getValue()) / 100d;
						double blueRedVariable = ((double) blueRedSlider.getValue()) / 100d;

						double bgVsGrSlope = ((double) slopeSlider.getValue()) / 100d;
						double bgVsGrConstant = ((double) constantSlider.getValue()) / 100d;

						double brVsGrSlope = ((double) slope2Slider.getValue()) / 100d;
						double brVsGrConstant = ((double) constant2Slider.getValue()) / 100d;

						double blueRedAgain = ((double) blueRedSlider.getValue()) / 100d;

						String functionType = (String) calibrationModeCombo
								.getItemAt(calibrationModeCombo.getSelectedIndex());

						double kappa = (double) kappaSlider.getValue() / 100d;

						starColorTask = new StarColorCalibrationTask(this, taskData, magentaGreenVariable,
								blueRedVariable, bgVsGrSlope, bgVsGrConstant, brVsGrSlope, brVsGrConstant, blueRedAgain,
								functionType, kappa);

						starColorTask.addPropertyChangeListener(this);
						executor.submit(starColorTask);

					}

				} else {

					SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessageE(this));

				}

			} else if (taskName.equals("Sample Background Task")
					| taskName.equals("Stack Sample Illumination Correction Task")) {

				if (ThreadPools.areaBoxes.size() >= requiredCount) {

					if (sampleTask != null) {

						if (!sampleTask.isDone()) {

							SwingUtilities.invokeLater(new AlreadyCalculatingMessageD(this));

						} else {

							progressBar.setValue(0);

							this.savedForeground = infoArea.getForeground();
							this.savedInfoText = infoArea.getText();
							infoArea.setFont(AstroPixelProcessor.busyFont);
							infoArea.setForeground(grayColor);
							infoArea.setText(waitMessage);

							sampleTask.removePropertyChangeListener(this);
							sampleTask = null;

							// sampleMode from the constructor goes into every new sample worker.
							sampleTask = new SampleBackgroundTask(this, taskData, sampleMode);
							sampleTask.addPropertyChangeListener(this);
							executor.submit(sampleTask);

						}

					} else {

						progressBar.setValue(0);
						this.savedForeground = infoArea.getForeground();
						this.savedInfoText = infoArea.getText();
						infoArea.setFont(AstroPixelProcessor.busyFont);
						infoArea.setForeground(grayColor);
						infoArea.setText(waitMessage);

						sampleTask = new SampleBackgroundTask(this, taskData, sampleMode);
						sampleTask.addPropertyChangeListener(this);
						executor.submit(sampleTask);

					}

				} else {

					SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessageF(this));

				}

			} else if (taskName.equals("Remove Vignetting Task")) {

				if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

					if (vignettingTask != null) {

						if (!vignettingTask.isDone()) {

							SwingUtilities.invokeLater(new AlreadyCalculatingMessageE(this));

						} else {

							progressBar.setValue(0);
							this.savedForeground = infoArea.getForeground();
							this.savedInfoText = infoArea.getText();
							infoArea.setFont(AstroPixelProcessor.busyFont);
							infoArea.setForeground(grayColor);
							infoArea.setText(waitMessage);
							// The index is turned into a 1-based model number, as in the branch
							// below.
							int modelNum = vignettingModelCombo.getSelectedIndex() + 1;

							vignettingTask.removePropertyChangeListener(this);
							vignettingTask = null;

							vignettingTask = new VignettingModelTask(this, taskData, modelNum, true);
							vignettingTask.addPropertyChangeListener(this);
							executor.submit(vignettingTask);

						}

					} else {

						progressBar.setValue(0);
						this.savedForeground = infoArea.getForeground();
						this.savedInfoText = infoArea.getText();
						infoArea.setFont(AstroPixelProcessor.busyFont);
						infoArea.setForeground(grayColor);
						infoArea.setText(waitMessage);
						int modelNum = vignettingModelCombo.getSelectedIndex() + 1; // index starts with 0, but
																																				// model No. starts with 1
						vignettingTask = new VignettingModelTask(this, taskData, modelNum, true);
						vignettingTask.addPropertyChangeListener(this);
						executor.submit(vignettingTask);

					}

				} else {

					SwingUtilities.invokeLater(new NeedMoreAreaBoxesMessageG(this));

				}

			}

		}

		// Cancel stops any running worker, clears the results and ends the session. The
		// constructor's own early exits also reach here through doClick.
		if ("cancel".equals(e.getActionCommand())) {

			ThreadPools.clearState();

			if (progressDialog != null) {
				progressDialog.close();
				progressDialog = null;
			}

			if (taskName.equals("Remove Light Pollution/ Gradients Task")) {

				if (lightPollutionTask != null) {

					if (lightPollutionTask.isDone() == false) {
						// cancel(true) interrupts a running worker. Whether done or not, the
						// worker is then detached and dropped.
						lightPollutionTask.cancel(true);
					}

					lightPollutionTask.removePropertyChangeListener(this);
					lightPollutionTask = null;

				}

			} else if (taskName.equals("Calibrate Background Task")) {

				if (backgroundTask != null) {

					if (backgroundTask.isDone() == false) {
						backgroundTask.cancel(true);
					}

					backgroundTask.removePropertyChangeListener(this);
					backgroundTask = null;

				}

			} else if (taskName.equals("Star Color Calibration Task")) {

				if (starColorTask != null) {

					if (starColorTask.isDone() == false) {
						starColorTask.cancel(true);
					}

					starColorTask.removePropertyChangeListener(this);
					starColorTask = null;

				}

			} else if (taskName.equals("Sample Background Task")
					| taskName.equals("Stack Sample Illumination Correction Task")) {

				if (sampleTask != null) {

					if (sampleTask.isDone() == false) {
						sampleTask.cancel(true);
					}

					sampleTask.removePropertyChangeListener(this);
					sampleTask = null;

				}

			} else if (taskName.equals("Remove Vignetting Task")) {

				if (vignettingTask != null) {

					if (vignettingTask.isDone() == false) {
						vignettingTask.cancel(true);
					}

					vignettingTask.removePropertyChangeListener(this);
					vignettingTask = null;

				}

			}

			this.result = null;
			this.calibratedResult = null;

			// Waking the loop while running is false ends it. Setting cancelled stops all further
			// info updates.
			ThreadPools.boxReady = false;
			ThreadPools.areaBoxMouseHandler.busy = true;

			cancelled = true;
			running = false;

			SwingUtilities.invokeLater(new CancelledMessage(this));

		}

		// Undo removes the most recently added box. With no list, or an empty one, it reports that
		// there are no boxes.
		if ("undoCrop".equals(e.getActionCommand())) {

			if (ThreadPools.areaBoxes != null) {

				if (ThreadPools.areaBoxes.size() > 0) {

					// The runnable is queued first but runs later on the event thread. The last
					// box is removed from the list right after.
					SwingUtilities.invokeLater(new RemoveLastAreaTask(this));

					ThreadPools.areaBoxes.remove(ThreadPools.areaBoxes.size() - 1);
					boxesChanged = true;

				} else {

					SwingUtilities.invokeLater(new ReportNoAreaBoxesTask(this));

				}

			} else {

				SwingUtilities.invokeLater(new ReportNoAreaBoxesTask(this));
				return;

			}

			if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

				updateProgressMessage(false, false);

			} else {

				updateProgressMessage(true, false);

			}

			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {
					ThreadPools.glViewer.display();
				} else {
					ThreadPools.fallbackViewer.display();
				}

			} else {
				ThreadPools.cpuViewer.repaint();
			}

		}

		// Drops every box whose slot 8 holds more than 1. For example, scores [0, 1.5, 2.5, 0.5]
		// leave [0, 0.5].
		if ("RemoveOneSigma".equals(e.getActionCommand())) {

			if (ThreadPools.areaBoxes != null) {

				double[] box;

				for (int i = 0; i < ThreadPools.areaBoxes.size(); i++) {

					box = ThreadPools.areaBoxes.get(i);

					if (box[8] > 1d) {

						ThreadPools.areaBoxes.remove(i);
						// Stepping back rechecks the box that moved into this index after the
						// removal.
						i--;
						boxesChanged = true;

					}

					box = null;

				}

			} else {

				return;

			}

			if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

				updateProgressMessage(false, false);

			} else {

				updateProgressMessage(true, false);

			}

			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {
					ThreadPools.glViewer.display();
				} else {
					ThreadPools.fallbackViewer.display();
				}

			} else {
				ThreadPools.cpuViewer.repaint();
			}

		}

		// Drops only boxes scoring above 2. For example, [0, 1.5, 2.5, 0.5] leaves [0, 1.5, 0.5].
		if ("RemoveTwoSigma".equals(e.getActionCommand())) {

			if (ThreadPools.areaBoxes != null) {

				double[] box;

				for (int i = 0; i < ThreadPools.areaBoxes.size(); i++) {
					box = ThreadPools.areaBoxes.get(i);

					if (box[8] > 2d) {

						ThreadPools.areaBoxes.remove(i);
						i--;
						boxesChanged = true;

					}

					box = null;

				}

			} else {

				return;

			}

			// After either remove button, the info text is recomputed from the new count and the
			// viewer is redrawn.
			if (ThreadPools.areaBoxes.size() >= this.requiredCount) {

				updateProgressMessage(false, false);

			} else {

				updateProgressMessage(true, false);

			}

			if (AstroPixelProcessor.glAvailable & AstroPixelProcessor.glEnabled) {

				if (AstroPixelProcessor.imageViewerDetached) {
					ThreadPools.glViewer.display();
				} else {
					ThreadPools.fallbackViewer.display();
				}

			} else {
				ThreadPools.cpuViewer.repaint();
			}

		}

	}

}
