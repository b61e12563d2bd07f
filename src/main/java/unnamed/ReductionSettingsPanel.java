/*
 * Builds the star-reduction side panel, runs one modal session on the constructing thread, then
 * tears the session down. The constructor creates the widgets, storing most of them in fields of
 * the owning ReductionWindow so listeners and tasks can reach them through it. It lays them out on
 * a 4-column, 25-row grid, starts a first calculation, and blocks until save or cancel sets
 * finished. actionPerformed turns button commands into that flag, or into a new StarReductionTask
 * built from this panel's current settings and run on ThreadPools.executor. showPanel and
 * hidePanel swap the panel in and out of the main window's tools column, and isAccepted gives the
 * outcome once the constructor has returned.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Acts as its own ActionListener for the calculate, cancel, save and cancel-calculation buttons,
 * telling them apart by the action command strings set in the constructor.
 */
class ReductionSettingsPanel extends JPanel implements ActionListener {

    private JTextArea instructionsArea;

    private JSeparator separatorTop;

    private JSeparator separatorMiddle;

    private JSeparator separatorBottom;

    /**
     * Written by actionPerformed on the event thread and polled by the constructor's wait loop on
     * another thread; volatile makes each write visible to that loop.
     */
    private volatile boolean finished;

    /**
     * Becomes true only through a save click while a result exists; cancel and an interrupted wait
     * both leave it false.
     */
    private boolean accepted;

    /**
     * Passed unchanged to every StarReductionTask this panel starts, and cleared to null at
     * teardown together with data.
     */
    private File inputFile;

    private Object[] data;

    /**
     * Preferred size shared by the five sliders; fill BOTH still stretches each one to the width
     * of the two shared columns.
     */
    private Dimension sliderSize = new Dimension(200, 20);

    /**
     * Snapshot of the checkbox taken on each calculate click and handed to the new task; toggling
     * the box changes nothing until the next click.
     */
    boolean removeStars;

    /**
     * Star size in percent, starting at 100 to match its slider's start on a 1 to 100 range; the
     * task receives this field, not the slider position.
     */
    float starSizePercent;

    JLabel starSizeLabel;

    /**
     * Peak intensity in percent, starting at 100 like its slider on a 1 to 100 range; the task
     * receives this field.
     */
    float peakIntensityPercent;

    JLabel peakIntensityLabel;

    /**
     * Starts at 1 while its slider starts at 10 on a 1 to 30 range, so the field and the slider
     * position are not the same number.
     */
    float correctionRadius;

    JLabel correctionRadiusLabel;

    /**
     * Starts at 0.5 while its slider starts at 5 on a 0 to 20 range.
     */
    float starHaloCorrection;

    JLabel starHaloLabel;

    /**
     * Starts at 3, the same as its slider on a 1 to 99 range.
     */
    int thresholdK;

    JLabel thresholdLabel;

    /**
     * Receives most of the widgets and the running task, so the slider listeners, ProcessTask and
     * FinishTask, which are all given the owner, can reach them.
     */
    final ReductionWindow owner;

    /**
     * Returns only after save, cancel or an interrupt has ended the wait, so the caller gets the
     * object with isAccepted already settled. Between creation and return it builds the widgets,
     * starts the first calculation, waits, schedules FinishTask and clears the session's
     * references.
     */
    ReductionSettingsPanel(final ReductionWindow owner, File inputFile, Object[] data) {
        super();
        this.owner = owner;
        // Marked open before any widget exists; nothing in this class clears the flag again.
        owner.panelOpen = true;
        this.inputFile = inputFile;
        this.data = data;
        this.instructionsArea = new JTextArea();
        this.instructionsArea.setMargin(new Insets(5, 5, 5, 5));
        this.instructionsArea.setEditable(false);
        this.instructionsArea.setFont(AstroPixelProcessor.defaultFont);
        this.instructionsArea.setBackground(Color.DARK_GRAY);
        this.instructionsArea.setForeground(new Color(102, 255, 255));
        this.instructionsArea.append("    " + System.lineSeparator());
        this.instructionsArea.append("      Choose if you want to  " + System.lineSeparator());
        this.instructionsArea.append("        completely remove    " + System.lineSeparator());
        this.instructionsArea.append("        the stars, or if     " + System.lineSeparator());
        this.instructionsArea.append("       you want to reduce    " + System.lineSeparator());
        this.instructionsArea.append("    their size and intensity." + System.lineSeparator() + System.lineSeparator());
        this.instructionsArea.append("     Check the tooltip here   " + System.lineSeparator());
        this.instructionsArea.append("       for instructions on    " + System.lineSeparator());
        this.instructionsArea.append("          all sliders.        ");
        this.instructionsArea.setPreferredSize(new Dimension(260, 200));
        // Swing renders tooltip text that starts with <html> as HTML, so the table, bold tags and
        // colours below show as formatting rather than as literal text.
        this.instructionsArea.setToolTipText("<html><table " + "cellpadding=\"20\"><tr><td width=\"1000\" bgcolor=\"#404040\">"
                + "<font color=\"ccffff\">" + "To completely remove the stars, enable the <b>remove stars</b> selectbox. " + "For star reduction, disable the selectbox."
                + "<br><br>" + "The first 2 sliders control both star removal and " + "star reduction, the last 4 sliders "
                + "only control star reduction." + "<br><br>" + "Astro Pixel Processor analyses all stars and "
                + "calculates all individual star radii for star removal or star size reduction." + "<br><br>"
                + "The <b>correction radius</b> slider enables you to influence how large the radius will be of the area per star that will be reduced. "
                + "If you keep it at 1,0, you will use the radius as found per star. If you would set it at 1,2, you will use the radius multiplied with a factor of 1,2x."
                + "<br><br>"
                + "Depending on the data, you might have star halo's on the brighter stars in your image. The <b>correct star halo</b> "
                + "slider enables you to fix these halo's. The higher the value, the larger the star radius will be for the bright stars "
                + "in your image. If you have no halo's at all, set the slider to 0.<br><br>"
                + "To reduce the star size of all stars, use the <b>star size %</b> slider. " + "A reduction of 50% already has a big effect. "
                + "Stars that become smaller than 2 pixels, will automatically become less bright as well by reducing their peak intensity."
                + "<br><br>" + "You can reduce the peak intensity of all stars with the " + "<b>peak intensity %</b> slider." + "<br><br>"
                + "You can exclude stars, that are below a background noise threshold, from being reduced at all with the <b>threshold = K*noise</b> slider. "
                + "</font></td></tr></table></html>");
        // Starts selected, and its ItemListener receives both this panel and the owner.
        owner.showOriginalToggle = new JToggleButton("show original/reduced");
        owner.showOriginalToggle.setSelected(true);
        owner.showOriginalToggle.setFont(AstroPixelProcessor.defaultFont);
        owner.showOriginalToggle.addItemListener(new ImageToggleListener(this, owner));
        owner.statusLabel = new JLabel("click on calculate");
        owner.statusLabel.setFont(AstroPixelProcessor.defaultFont);
        owner.statusLabel.setForeground(new Color(102, 255, 255));
        // The "show" command routes clicks into the calculate branch of actionPerformed, and the
        // constructor later fires this same button with doClick.
        owner.calculateButton = new JButton("calculate");
        owner.calculateButton.setActionCommand("show");
        owner.calculateButton.addActionListener(this);
        owner.calculateButton.setFont(AstroPixelProcessor.defaultFont);
        owner.calculateButton.setForeground(new Color(204, 255, 255));
        owner.calculateButton.setBackground(Color.DARK_GRAY);
        owner.cancelButton = new JButton("cancel");
        owner.cancelButton.setActionCommand("cancel");
        owner.cancelButton.addActionListener(this);
        owner.cancelButton.setFont(AstroPixelProcessor.defaultFont);
        owner.cancelButton.setForeground(new Color(204, 255, 255));
        owner.cancelButton.setBackground(Color.DARK_GRAY);
        // Starts disabled; even when enabled, actionPerformed ignores save until
        // owner.reductionResult is set.
        owner.saveButton = new JButton("save");
        owner.saveButton.setActionCommand("save");
        owner.saveButton.addActionListener(this);
        owner.saveButton.setFont(AstroPixelProcessor.defaultFont);
        owner.saveButton.setForeground(new Color(204, 255, 255));
        owner.saveButton.setBackground(Color.DARK_GRAY);
        owner.saveButton.setEnabled(false);
        // Its ActionListener is attached further down, after every slider has been created and
        // stored on the owner.
        owner.removeStarsCheckBox = new JCheckBox("remove stars");
        owner.removeStarsCheckBox.setFont(AstroPixelProcessor.defaultFont);
        owner.removeStarsCheckBox.setForeground(new Color(204, 255, 255));
        owner.removeStarsCheckBox.setBackground(Color.DARK_GRAY);
        // Each setting field is assigned before its label text is built from it, so label and
        // field start out showing the same value.
        starSizePercent = 100;
        starSizeLabel = new JLabel("star size %: " + AstroPixelProcessor.wholeNumberFormat.format(starSizePercent));
        starSizeLabel.setFont(AstroPixelProcessor.defaultFont);
        starSizeLabel.setForeground(new Color(204, 255, 255));
        owner.starSizeSlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 100);
        owner.starSizeSlider.setPreferredSize(sliderSize);
        owner.starSizeSlider.setFont(AstroPixelProcessor.defaultFont);
        owner.starSizeSlider.addChangeListener(new StarSizeSliderListener(this, owner));
        peakIntensityPercent = 100;
        peakIntensityLabel = new JLabel("peak intensity %: " + AstroPixelProcessor.wholeNumberFormat.format(peakIntensityPercent));
        peakIntensityLabel.setFont(AstroPixelProcessor.defaultFont);
        peakIntensityLabel.setForeground(new Color(204, 255, 255));
        owner.peakIntensitySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 100);
        owner.peakIntensitySlider.setPreferredSize(sliderSize);
        owner.peakIntensitySlider.setFont(AstroPixelProcessor.defaultFont);
        owner.peakIntensitySlider.addChangeListener(new PeakIntensitySliderListener(this, owner));
        correctionRadius = 1;
        correctionRadiusLabel = new JLabel("correction radius: " + AstroPixelProcessor.decimalFormat.format(correctionRadius));
        correctionRadiusLabel.setFont(AstroPixelProcessor.defaultFont);
        correctionRadiusLabel.setForeground(new Color(204, 255, 255));
        owner.correctionRadiusSlider = new JSlider(JSlider.HORIZONTAL, 1, 30, 10);
        owner.correctionRadiusSlider.setPreferredSize(sliderSize);
        owner.correctionRadiusSlider.setFont(AstroPixelProcessor.defaultFont);
        owner.correctionRadiusSlider.addChangeListener(new CorrectionRadiusSliderListener(this, owner));
        starHaloCorrection = 0.5f;
        starHaloLabel = new JLabel("correct star halo: " + AstroPixelProcessor.decimalFormat.format(starHaloCorrection));
        starHaloLabel.setFont(AstroPixelProcessor.defaultFont);
        starHaloLabel.setForeground(new Color(204, 255, 255));
        owner.starHaloSlider = new JSlider(JSlider.HORIZONTAL, 0, 20, 5);
        owner.starHaloSlider.setPreferredSize(sliderSize);
        owner.starHaloSlider.setFont(AstroPixelProcessor.defaultFont);
        owner.starHaloSlider.addChangeListener(new StarHaloSliderListener(this, owner));
        thresholdK = 3;
        thresholdLabel = new JLabel("threshold = K*noise K:" + AstroPixelProcessor.wholeNumberFormat.format(thresholdK));
        thresholdLabel.setFont(AstroPixelProcessor.defaultFont);
        thresholdLabel.setForeground(new Color(204, 255, 255));
        owner.thresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 99, 3);
        owner.thresholdSlider.setPreferredSize(sliderSize);
        owner.thresholdSlider.setFont(AstroPixelProcessor.defaultFont);
        owner.thresholdSlider.addChangeListener(new ThresholdSliderListener(this, owner));
        // Added last among the listeners, once every slider field on the owner has been filled in.
        owner.removeStarsCheckBox.addActionListener(new ManualModeActionListener(this, owner));
        this.separatorTop = new JSeparator(SwingConstants.HORIZONTAL);
        this.separatorTop.setBackground(Color.BLACK);
        this.separatorTop.setForeground(new Color(102, 255, 255));
        this.separatorMiddle = new JSeparator(SwingConstants.HORIZONTAL);
        this.separatorMiddle.setBackground(Color.BLACK);
        this.separatorMiddle.setForeground(new Color(102, 255, 255));
        this.separatorBottom = new JSeparator(SwingConstants.HORIZONTAL);
        this.separatorBottom.setBackground(Color.BLACK);
        this.separatorBottom.setForeground(new Color(102, 255, 255));
        // Stored on the owner; the teardown below sets both this bar and the cancel-calculation
        // button back to null.
        owner.progressBar = new JProgressBar();
        owner.cancelCalculationButton = new JButton("cancel calculation");
        owner.cancelCalculationButton.setActionCommand("cancel calculate");
        owner.cancelCalculationButton.addActionListener(this);
        owner.cancelCalculationButton.setFont(AstroPixelProcessor.defaultFont);
        owner.cancelCalculationButton.setForeground(new Color(204, 255, 255));
        owner.cancelCalculationButton.setBackground(Color.DARK_GRAY);
        // Starts disabled; its "cancel calculate" command only cancels a task that has not
        // finished yet.
        owner.cancelCalculationButton.setEnabled(false);
        // ---------------------------------------------------
        // 0 - empty column
        // 1 - main buttons column
        // 2 - main buttons column
        // 3 - empty column
        // ---------------------------------------------------
        // 0 - empty row
        // 1 - instructionsArea
        // 2 - empty row
        // 3 - removeStarsCheckBox
        // 4 - correctionRadiusSlider
        // 5 - correctionRadiusLabel
        // 6 - starHaloSlider
        // 7 - starHaloLabel
        // 8 - separator
        // 9 - starSizeSlider
        // 10 - starSizeLabel
        // 11 - peakIntensitySlider
        // 12 - peakIntensityLabel
        // 13 - thresholdSlider
        // 14 - thresholdLabel
        // 15 - separator
        // 16 - progressBar
        // 17 - showOriginalToggle
        // 18 - statusLabel
        // 19 - calculateButton
        // 20 - cancelCalculationButton
        // 21 - separator
        // 22 - saveButton
        // 23 - cancelButton
        // 24 - empty row
        // ---------------------------------------------------
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Two 120-pixel columns between 20-pixel margins; every component below spans columns 1
        // and 2 with gridwidth 2.
        gridBagLayout.columnWidths = new int[]{20, 120, 120, 20};
        gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0};
        // 25 entries, one per row listed above; GridBagLayout treats them as minimum heights, so a
        // taller preferred size such as the instructions area's 200 still decides its row.
        gridBagLayout.rowHeights = new int[]{20, 100, 10, 40, 20, 40, 20, 40, 20, 20, 40, 20, 40, 20, 40, 20, 30, 40,
                        40, 40, 40, 20, 40, 40, 20};
        // All weights are zero, so no row or column takes extra space and GridBagLayout centres
        // the whole grid in the panel.
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        this.setLayout(gridBagLayout);
        this.setBackground(Color.BLACK);
        GridBagConstraints gridCon;
        // Rows 0, 2 and 24 get no component; their minimum heights from rowHeights act as spacing
        // above and below the instructions and at the bottom.
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 1;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        this.add(this.instructionsArea, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 3;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.removeStarsCheckBox, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 4;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.correctionRadiusSlider, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 5;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(correctionRadiusLabel, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 6;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.starHaloSlider, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 7;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(starHaloLabel, gridCon);
        gridCon = null;
        // The three separators fill only horizontally and get 5-pixel insets, while the controls
        // fill BOTH with 2-pixel insets.
        gridCon = new GridBagConstraints();
        gridCon.anchor = GridBagConstraints.WEST;
        gridCon.gridx = 1;
        gridCon.gridy = 8;
        gridCon.gridwidth = 2;
        gridCon.insets = new Insets(5, 0, 5, 0);
        gridCon.fill = GridBagConstraints.HORIZONTAL;
        this.add(this.separatorTop, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 9;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.starSizeSlider, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 10;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(starSizeLabel, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 11;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.peakIntensitySlider, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 12;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(peakIntensityLabel, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 13;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.thresholdSlider, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 14;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(thresholdLabel, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.anchor = GridBagConstraints.WEST;
        gridCon.gridx = 1;
        gridCon.gridy = 15;
        gridCon.gridwidth = 2;
        gridCon.insets = new Insets(5, 0, 5, 0);
        gridCon.fill = GridBagConstraints.HORIZONTAL;
        this.add(separatorMiddle, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 16;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.progressBar, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 17;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.showOriginalToggle, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 18;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.CENTER;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.statusLabel, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 19;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.calculateButton, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 20;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.cancelCalculationButton, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.anchor = GridBagConstraints.WEST;
        gridCon.gridx = 1;
        gridCon.gridy = 21;
        gridCon.gridwidth = 2;
        gridCon.insets = new Insets(5, 0, 5, 0);
        gridCon.fill = GridBagConstraints.HORIZONTAL;
        this.add(separatorBottom, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 22;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.saveButton, gridCon);
        gridCon = null;
        gridCon = new GridBagConstraints();
        gridCon.gridx = 1;
        gridCon.gridy = 23;
        gridCon.gridwidth = 2;
        gridCon.fill = GridBagConstraints.BOTH;
        gridCon.insets = new Insets(2, 0, 2, 0);
        this.add(owner.cancelButton, gridCon);
        gridCon = null;
        // Both flags are reset before ProcessTask and the first calculation start, so the wait
        // below begins from an open session.
        this.finished = false;
        this.accepted = false;
        // ProcessTask is only queued here and runs later on the event thread.
        SwingUtilities.invokeLater(new ProcessTask(this, owner));
        // doClick fires the button's action on this thread, so when the click goes through, the
        // "show" branch has stored the first task in owner.task before the check below.
        owner.calculateButton.doClick();
        // wait until the user saves or cancels and the running task has stopped
        if (owner.task != null) {
            // Blocks until the user has finished and the background calculation has stopped,
            // polling every millisecond. Setting finished alone does not end this loop while
            // owner.task.running is still true. This keeps the teardown below from nulling the
            // images and sliders while a calculation still uses them. The thread running this
            // constructor must not be the Swing event thread, or the save and cancel clicks that
            // set finished could never be delivered. owner.task is read once per pass, since a
            // calculate click sets it to null before it puts the new task there.
            StarReductionTask task;
            while (!this.finished || ((task = owner.task) != null && task.running)) {
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // An interrupt counts as a cancel, clearing accepted and setting finished,
                        // but this loop still waits until a running task reports it has stopped.
                        this.accepted = false;
                        this.finished = true;
                    }
                }
            }
        } else {
            // Taken only when no task was stored, for instance when the first click did not go
            // through; the wait then depends on finished alone.
            while (!this.finished) {
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // Same handling as above: an interrupt ends the session as a cancel.
                        this.accepted = false;
                        this.finished = true;
                    }
                }
            }
        }
        // -----------------
        // restore UI layout and cleanup references
        // -----------------
        SwingUtilities.invokeLater(new FinishTask(this, owner));
        // Only session state is cleared; the buttons, checkbox, toggle and status label stay set
        // on the owner.
        this.instructionsArea = null;
        this.inputFile = null;
        this.data = null;
        // Cleared after the wait; in the branch that had a task, the loop has already seen that
        // task stop running.
        owner.task = null;
        this.correctionRadiusLabel = null;
        owner.correctionRadiusSlider = null;
        this.starHaloLabel = null;
        owner.starHaloSlider = null;
        this.starSizeLabel = null;
        owner.starSizeSlider = null;
        this.peakIntensityLabel = null;
        owner.peakIntensitySlider = null;
        this.thresholdLabel = null;
        owner.thresholdSlider = null;
        owner.progressBar = null;
        owner.cancelCalculationButton = null;
        owner.displayedImage = null;
        // The preview's images are dropped before release() and before the preview itself is
        // forgotten. After this point the owner holds no image data from this session.
        if (owner.preview != null) {
            owner.preview.sourceImage = null;
            owner.preview.reducedImage = null;
            owner.preview.originalImage = null;
            owner.preview.overlay = null;
            owner.preview.release();
            owner.preview = null;
        }
        // A collection is requested right after the large image references are dropped.
        System.gc();
    }

    /**
     * Read once the constructor has returned: true after a save with a result present, false after
     * cancel or an interrupted wait.
     */
    final boolean isAccepted() {
        return this.accepted;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Save does nothing until a calculation has stored owner.reductionResult, so a session
        // cannot end as accepted without a result.
        if ("save".equals(e.getActionCommand()) && owner.reductionResult != null) {
            this.accepted = true;
            this.finished = true;
        }
        // cancel(true) allows the running task to be interrupted; setting finished alone does not
        // end the wait, which also holds until the task stops running.
        if ("cancel".equals(e.getActionCommand())) {
            if (owner.task != null) {
                owner.task.cancel(true);
            }
            this.accepted = false;
            this.finished = true;
        }
        if ("show".equals(e.getActionCommand())) {
            // The checkbox is read only at this point, so the task gets the box's state as of this
            // click.
            if (owner.removeStarsCheckBox.isSelected()) {
                removeStars = true;
            } else {
                removeStars = false;
            }
            // A task that is still working is cancelled before being replaced, so only the newest
            // settings keep computing.
            if (owner.task != null) {
                if (!owner.task.isDone()) {
                    owner.task.cancel(true);
                }
                owner.task = null;
            }
            // The task gets the panel's fields as they stand now. On the first click with nothing
            // moved, that is removeStars false, correction radius 1, halo 0.5, star size 100, peak
            // 100 and K 3, in that argument order.
            owner.task = new StarReductionTask(owner, inputFile, data, true, removeStars, correctionRadius, starHaloCorrection,
                            starSizePercent, peakIntensityPercent, thresholdK);
            // The task is registered as a listener for its own property changes before it is
            // submitted.
            owner.task.addPropertyChangeListener(owner.task);
            ThreadPools.executor.submit(owner.task);
        }
        // Unlike cancel, this stops only the calculation and leaves the session open, so finished
        // and accepted are not touched.
        if ("cancel calculate".equals(e.getActionCommand())) {
            if (owner.task != null && !owner.task.isDone()) {
                owner.task.cancel(true);
            }
        }
    }

    /**
     * Swaps the main view for this panel in the tools column (toolsPanel). Call it on the event thread, and pair
     * each call with hidePanel.
     */
    final void showPanel() {
        // Made opaque so the panel paints its own black background inside the scroll pane
        // viewport.
        this.setOpaque(true);
        AstroPixelProcessor.reductionScrollPane.setViewportView(this);
        AstroPixelProcessor.reductionScrollPane.setVisible(true);
        // The loading panel is swapped out of toolsPanel for the scroll pane that now holds this
        // panel.
        AstroPixelProcessor.toolsPanel.remove(AstroPixelProcessor.loadingPanel);
        AstroPixelProcessor.toolsPanel.add(AstroPixelProcessor.reductionScrollPane);
        AstroPixelProcessor.toolsPanel.updateUI();
        AstroPixelProcessor.loadingPanel.setVisible(false);
        // Records that the reduction panel is showing; hidePanel sets this back to false.
        AstroPixelProcessor.reductionShown = true;
        // With the viewer in its own window the split pane's right side is only a placeholder, so
        // it is taken out. The divider position is saved here so hidePanel can restore it.
        if (AstroPixelProcessor.imageViewerDetached) {
            AstroPixelProcessor.savedDivider = AstroPixelProcessor.splitPane.getDividerLocation();
            AstroPixelProcessor.splitPane.remove(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.splitPane.setDividerSize(0);
        }
        ThreadPools.repaintFlag = true;
        // Refreshes whichever viewer is in use: the OpenGL viewer (own window or embedded) when
        // OpenGL is available and on, otherwise the CPU viewer.
        if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
            // With the viewer in its own window the OpenGL viewer is refreshed; when embedded, the
            // fallbackViewer is refreshed instead.
            if (AstroPixelProcessor.imageViewerDetached) {
                ThreadPools.glViewer.display();
            } else {
                ThreadPools.fallbackViewer.display();
            }
        } else {
            // Without OpenGL, or with it switched off, the CPU viewer is refreshed.
            ThreadPools.cpuViewer.refresh(true);
        }
        // ----------------------------------------------------------------
        // re-register zoom manipulation with mouse
        // ----------------------------------------------------------------
        if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
            // Each viewer is its own mouse listener. Removing it before adding it back keeps
            // repeated show and hide calls from stacking one more registration each time.
            if (AstroPixelProcessor.imageViewerDetached) {
                ThreadPools.glViewer.removeMouseListener(ThreadPools.glViewer);
                ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.glViewer);
                ThreadPools.glViewer.removeMouseWheelListener(ThreadPools.glViewer);
                ThreadPools.glViewer.addMouseListener(ThreadPools.glViewer);
                ThreadPools.glViewer.addMouseMotionListener(ThreadPools.glViewer);
                ThreadPools.glViewer.addMouseWheelListener(ThreadPools.glViewer);
            } else {
                ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.removeMouseWheelListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.addMouseListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.addMouseMotionListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.addMouseWheelListener(ThreadPools.fallbackViewer);
            }
        } else {
            // The CPU viewer path uses the same remove-then-add steps as the OpenGL viewers.
            ThreadPools.cpuViewer.removeMouseListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.addMouseListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.addMouseMotionListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.addMouseWheelListener(ThreadPools.cpuViewer);
        }
    }

    /**
     * Reverses showPanel. savedDivider must come from an earlier showPanel with the viewer in its
     * own window.
     */
    final void hidePanel() {
        // Reverses showPanel's steps: the loading panel goes back into toolsPanel, the scroll pane
        // is hidden and this panel is taken out of its viewport.
        AstroPixelProcessor.loadingPanel.setVisible(true);
        AstroPixelProcessor.toolsPanel.remove(AstroPixelProcessor.reductionScrollPane);
        AstroPixelProcessor.toolsPanel.add(AstroPixelProcessor.loadingPanel);
        AstroPixelProcessor.toolsPanel.updateUI();
        AstroPixelProcessor.reductionScrollPane.setVisible(false);
        AstroPixelProcessor.reductionScrollPane.getViewport().remove(this);
        // Cleared here to mirror the true that showPanel sets.
        AstroPixelProcessor.reductionShown = false;
        // Puts the right panel back and restores the saved divider. The divider size of 24 undoes
        // the 0 set by showPanel.
        if (AstroPixelProcessor.imageViewerDetached) {
            AstroPixelProcessor.splitPane.setRightComponent(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.splitPane.setDividerLocation(AstroPixelProcessor.savedDivider);
            AstroPixelProcessor.splitPane.setDividerSize(24);
        }
        // As in showPanel, the repaint flag is set before the viewer is refreshed.
        ThreadPools.repaintFlag = true;
        // The same OpenGL and detached-window tests as in showPanel decide which viewer is
        // refreshed.
        if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
            if (AstroPixelProcessor.imageViewerDetached) {
                ThreadPools.glViewer.display();
            } else {
                ThreadPools.fallbackViewer.display();
            }
        } else {
            ThreadPools.cpuViewer.refresh(true);
        }
        // ----------------------------------------------------------------
        // re-activate zoom manipulation with mouse
        // ----------------------------------------------------------------
        if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
            // Same remove-then-add pattern as showPanel, so each viewer ends up registered once
            // for mouse, motion and wheel events.
            if (AstroPixelProcessor.imageViewerDetached) {
                ThreadPools.glViewer.removeMouseListener(ThreadPools.glViewer);
                ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.glViewer);
                ThreadPools.glViewer.removeMouseWheelListener(ThreadPools.glViewer);
                ThreadPools.glViewer.addMouseListener(ThreadPools.glViewer);
                ThreadPools.glViewer.addMouseMotionListener(ThreadPools.glViewer);
                ThreadPools.glViewer.addMouseWheelListener(ThreadPools.glViewer);
            } else {
                ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.removeMouseWheelListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.addMouseListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.addMouseMotionListener(ThreadPools.fallbackViewer);
                ThreadPools.fallbackViewer.addMouseWheelListener(ThreadPools.fallbackViewer);
            }
        } else {
            // The CPU viewer path mirrors the one in showPanel.
            ThreadPools.cpuViewer.removeMouseListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.addMouseListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.addMouseMotionListener(ThreadPools.cpuViewer);
            ThreadPools.cpuViewer.addMouseWheelListener(ThreadPools.cpuViewer);
        }
    }
}
