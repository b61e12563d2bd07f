/*
 * Builds the viewer header and keeps the three range sliders in line with the shared stretch
 * estimator when the mode changes. The constructor creates the estimator before anything reads it.
 * It connects each slider to its own listener, and the three range sliders to the estimator as
 * well. It lays out a top row with the status panel, the mode buttons and the five simple sliders,
 * above a row with the three range sliders, then selects mode 0. Every mode switch goes through
 * select, which rescales the sliders, turns their manual use on or off and starts a new render.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * The viewer's header: the status panel, the five stretch mode buttons and the eight display
 * adjustment sliders. The modes are 0 linear, 1 square
 * root, 2 logarithmic, 3 auto (estimated from the frame; brightness, contrast and BA sliders off)
 * and 4 asinh. Brightness, contrast and BA run over a 16-bit scale, in mode 4 over millionths of
 * full scale.
 */
public class ControlPanel extends JPanel {
    /**
     * Current stretch mode, 0 to 4, equal to the index of the selected mode button.
     */
    int mode;
    /**
     * Full scale of the selected mode; select divides it by the divisor to get the range sliders'
     * maximum.
     */
    double maxValue = 65535;
    /**
     * Size of one slider step in the mode's units: 1 normally, 1e-6 in mode 4.
     */
    double brightnessDivisor = 1, contrastDivisor = 1, baDivisor = 1;
    int brightnessMin, brightnessMax, contrastMin, contrastMax, baMin, baMax;
    /**
     * Tick label tables of the three range sliders, attached only at the end of the constructor.
     */
    Hashtable<Integer, JLabel> brightnessLabels = new Hashtable<>(), contrastLabels = new Hashtable<>(), baLabels = new Hashtable<>();
    JSlider brightnessSlider, contrastSlider, baSlider, saturationSlider, sharpnessSlider, hlSlider, protectSlider, satThresholdSlider;
    JLabel brightnessLabel, brightnessMinLabel, brightnessMaxLabel, contrastLabel, contrastMinLabel, contrastMaxLabel,
            baLabel, baMinLabel, baMaxLabel, saturationLabel, sharpnessLabel, hlLabel, protectLabel, satThresholdLabel;
    /**
     * modeFourFormat shows six decimals, which matches the millionth steps of mode 4.
     */
    NumberFormat defaultFormat = new DecimalFormat( "0" ), midFormat = new DecimalFormat( "0.0" ),
            modeFourFormat = new DecimalFormat( "0.000000" ), scaledFormat = new DecimalFormat( "0.000" ),
            percentFormat = new DecimalFormat( "0.00" ), tenthsFormat = new DecimalFormat( "0.0" );
    /**
     * One toggle per mode, indexed by mode number; they share a ButtonGroup, so only one is
     * selected at a time.
     */
    JToggleButton[] modeButtons = new JToggleButton[5];
    /**
     * Kept as fields because select reruns their update tasks directly.
     */
    BrightnessSliderListener brightnessListener;
    ContrastSliderListener contrastListener;
    BaSliderListener baListener;

    public ControlPanel() {
        Font font = AstroPixelProcessor.defaultFont.deriveFont( 10f );
        brightnessSlider = rangeSlider( font );
        contrastSlider = rangeSlider( font );
        baSlider = rangeSlider( font );
        brightnessLabel = label( "B:0", font );
        brightnessMinLabel = label( "0", font );
        brightnessMaxLabel = label( "65535", font );
        contrastLabel = label( "CON:0", font );
        contrastMinLabel = label( "0", font );
        contrastMaxLabel = label( "65535", font );
        baLabel = label( "BA:0", font );
        baMinLabel = label( "0", font );
        baMaxLabel = label( "65535", font );
        // Saturation starts at 100, which matches its initial label SAT:1.00.
        saturationSlider = new JSlider( 0, 200, 100 );
        sharpnessSlider = new JSlider( 0, 30, 0 );
        hlSlider = new JSlider( 0, 100, 0 );
        protectSlider = new JSlider( 0, 10, 0 );
        satThresholdSlider = new JSlider( 0, 100, 0 );
        saturationLabel = label( "SAT:1.00", font );
        sharpnessLabel = label( "SHARP:0.0", font );
        hlLabel = label( "HL:0", font );
        protectLabel = label( "PROTECT:0.0", font );
        satThresholdLabel = label( "SAT.TH:0.00", font );
        // Created before the listeners and before selectFirst, because select reads the
        // estimator's brightness, contrast and BA and the range sliders register it as a listener.
        CalibrationState.estimator = new StretchEstimator( this );

        brightnessListener = new BrightnessSliderListener( this );
        contrastListener = new ContrastSliderListener( this );
        baListener = new BaSliderListener( this );
        brightnessSlider.addChangeListener( brightnessListener );
        contrastSlider.addChangeListener( contrastListener );
        baSlider.addChangeListener( baListener );
        // The estimator also listens to the three range sliders, in addition to each slider's own
        // listener.
        brightnessSlider.addChangeListener( CalibrationState.estimator );
        contrastSlider.addChangeListener( CalibrationState.estimator );
        baSlider.addChangeListener( CalibrationState.estimator );
        saturationSlider.addChangeListener( new SaturationSliderListener( this ) );
        sharpnessSlider.addChangeListener( new SharpnessSliderListener( this ) );
        hlSlider.addChangeListener( new HlSliderListener( this ) );
        protectSlider.addChangeListener( new ProtectSliderListener( this ) );
        satThresholdSlider.addChangeListener( new SaturationThresholdSliderListener( this ) );

        // Names are in mode order, so button i selects mode i.
        String[] names = { "linear", "sqrt", "log", "auto", "asinh" };
        ButtonGroup group = new ButtonGroup();
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
        for (int i = 0; i < 5; i++) {
            modeButtons[i] = new JToggleButton( names[i] );
            modeButtons[i].setFont( font );
            modeButtons[i].setMargin( new Insets( 1, 3, 1, 3 ) );
            group.add( modeButtons[i] );
            buttons.add( modeButtons[i] );
        }
        modeButtons[0].addActionListener( new FirstButtonListener( this ) );
        modeButtons[1].addActionListener( new SecondButtonListener( this ) );
        modeButtons[2].addActionListener( new ThirdButtonListener( this ) );
        modeButtons[3].addActionListener( new FourthButtonListener( this ) );
        modeButtons[4].addActionListener( new FifthButtonListener( this ) );

        ((FlowLayout) AstroPixelProcessor.statusPanel.getLayout()).setVgap( 0 );
        // Top row: the status panel, the mode buttons, then each simple slider after its label.
        JPanel top = row();
        top.add( AstroPixelProcessor.statusPanel );
        top.add( buttons );
        JSlider[] simple = { saturationSlider, sharpnessSlider, hlSlider, protectSlider, satThresholdSlider };
        JLabel[] simpleLabels = { saturationLabel, sharpnessLabel, hlLabel, protectLabel, satThresholdLabel };
        for (int i = 0; i < simple.length; i++) {
            simple[i].setPreferredSize( new Dimension( 90, 20 ) );
            top.add( simpleLabels[i] );
            top.add( simple[i] );
        }
        JPanel bottom = row();
        bottom.add( brightnessSlider );
        bottom.add( contrastSlider );
        bottom.add( baSlider );
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        add( top );
        add( bottom );
        // Mode 0 with refresh, which runs the three slider update tasks once on the starting
        // values.
        selectFirst( true );
        // The label tables are attached only after that first selection has run.
        brightnessSlider.setLabelTable( brightnessLabels );
        contrastSlider.setLabelTable( contrastLabels );
        baSlider.setLabelTable( baLabels );
    }

    private static JPanel row() {
        JPanel row = new JPanel();
        row.setLayout( new BoxLayout( row, BoxLayout.X_AXIS ) );
        return row;
    }

    /**
     * The 0 to 65535 range is provisional; select replaces it with the range of the chosen mode.
     */
    private static JSlider rangeSlider( Font font ) {
        JSlider slider = new JSlider( 0, 65535, 0 );
        slider.setPaintLabels( true );
        slider.setPreferredSize( new Dimension( 160, 36 ) );
        return slider;
    }

    /** Label-table labels keep the size they had when the table was set, so a fixed one leaves room for longer values. */
    private static JLabel label( String text, Font font ) {
        JLabel label = new JLabel( text, JLabel.CENTER );
        label.setFont( font );
        label.setPreferredSize( new Dimension( 76, 13 ) );
        return label;
    }

    /**
     * Mode wrappers; the index is both the mode number and the position in modeButtons.
     */
    void selectFirst( boolean refresh ) { select( 0, refresh ); }

    void selectSecond( boolean refresh ) { select( 1, refresh ); }

    void selectThird( boolean refresh ) { select( 2, refresh ); }

    void selectFourth( boolean refresh ) { select( 3, refresh ); }

    void selectFifth( boolean refresh ) { select( 4, refresh ); }

    /**
     * Switches the stretch mode: the brightness, contrast and BA sliders take the units of the mode
     * and keep the estimator's values; with refresh their windows are recentred and relabelled and
     * the shown frame is rendered again.
     */
    private void select( int newMode, boolean refresh ) {
        // Read before anything changes, so the values survive the slider resets below. Each is
        // multiplied by the slider maximum, so 0.25 becomes position 16384 in modes 0 to 3 (0.25 *
        // 65535 rounded) and 250000 in mode 4.
        double brightness = CalibrationState.estimator.brightness, contrast = CalibrationState.estimator.contrast, ba = CalibrationState.estimator.ba;
        mode = newMode;
        maxValue = mode == 4 ? 1.0 : 65535;
        brightnessDivisor = contrastDivisor = baDivisor = mode == 4 ? 1e-6 : 1;
        modeButtons[mode].setSelected( true );
        // Suppression is raised while the models are reset, because setRangeProperties fires
        // change events to the slider listeners and the estimator.
        CalibrationState.brightnessSuppressed = CalibrationState.contrastSuppressed = CalibrationState.baSuppressed = true;
        // Slider maximum in steps: round(65535 / 1) = 65535, or round(1.0 / 1e-6) = 1000000 in
        // mode 4.
        int top = (int) Math.round( maxValue / brightnessDivisor );
        // Arguments are value, extent 0, minimum 0, maximum top, with isAdjusting false.
        brightnessSlider.getModel().setRangeProperties( (int) Math.round( brightness * top ), 0, 0, top, false );
        contrastSlider.getModel().setRangeProperties( (int) Math.round( contrast * top ), 0, 0, top, false );
        baSlider.getModel().setRangeProperties( (int) Math.round( ba * top ), 0, 0, top, false );
        // Writes the saved values back, so the estimator keeps its values from before the switch
        // whatever the change events did.
        CalibrationState.estimator.brightness = brightness;
        CalibrationState.estimator.contrast = contrast;
        CalibrationState.estimator.ba = ba;
        // Mode 3 (auto) is the only mode without manual sliders; in it the suppression flags stay
        // raised and the sliders are disabled.
        boolean manual = mode != 3;
        CalibrationState.brightnessSuppressed = CalibrationState.contrastSuppressed = CalibrationState.baSuppressed = !manual;
        brightnessSlider.setEnabled( manual );
        contrastSlider.setEnabled( manual );
        baSlider.setEnabled( manual );
        // In auto mode the value labels read auto, and the panel is repainted to show them.
        if (!manual) {
            brightnessLabel.setText( "B:auto" );
            contrastLabel.setText( "CON:auto" );
            baLabel.setText( "BA:auto" );
            repaint();
        }
        // Manual modes run the three update tasks synchronously on this thread, each with a
        // ChangeEvent from its own slider. Auto mode skips them and only renders the shown array
        // again, keeping the current zoom.
        if (refresh) {
            if (manual) {
                new BrightnessUpdateTask( brightnessListener, new ChangeEvent( brightnessSlider ) ).run();
                new ContrastUpdateTask( contrastListener, new ChangeEvent( contrastSlider ) ).run();
                new BaSliderUpdateTask( baListener, new ChangeEvent( baSlider ) ).run();
            } else {
                CalibrationState.refresh( false );
            }
        }
    }
}
