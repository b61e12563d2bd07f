/*
 * Exercises ControlPanel's display controls: the BA slider darkening the shown frame, the slider
 * window re-centring and clamping, fifth mode's fractional scale, the auto mode's background
 * estimate and the saturation threshold. The first test drives the program's own panel from
 * topComponent. Before each test a fresh ControlPanel is built on the event thread after a new
 * JPanel is put in AstroPixelProcessor.statusPanel. The AfterEach restores the saved status panel,
 * the estimator and the three exponents. Renders run as ThreadPools.calibrationTask and post back
 * to the event thread, so setup and teardown wait for that task and drain the event queue with
 * empty invokeAndWait calls before they touch shared state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RunningProgram;

class DisplayAdjustmentTest {
    ControlPanel panel;
    JPanel programStatusPanel;
    /**
     * The program's own status panel and estimator, held so the AfterEach can put them back.
     */
    StretchEstimator programEstimator;

    @BeforeAll
    static void startProgram() throws Exception {
        RunningProgram.start();
    }

    @BeforeEach
    void createPanel() throws Exception {
        // Waits for any running render to end, then flushes the events it posted.
        RunningProgram.waitFor( () -> ThreadPools.calibrationTask == null || ThreadPools.calibrationTask.isDone() );
        SwingUtilities.invokeAndWait( () -> { } );
        programStatusPanel = AstroPixelProcessor.statusPanel;
        programEstimator = CalibrationState.estimator;
        // Swapped in before the panel is constructed, and restored after each test.
        AstroPixelProcessor.statusPanel = new JPanel();
        SwingUtilities.invokeAndWait( () -> panel = new ControlPanel() );
    }

    private static BufferedImage shownImage() {
        // Reads the image of the viewer in use: when GL is available and enabled, the GL viewer if
        // detached and the fallback viewer otherwise; in every other case the CPU viewer.
        if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
            return AstroPixelProcessor.imageViewerDetached ? GlImageViewer.image : GlFallbackImageViewer.image;
        }
        return CpuImageViewer.image;
    }

    @AfterEach
    void restoreProgramPanel() throws Exception {
        // the auto estimate posts its values to CalibrationState.estimator from the render: let the
        // renders this test started finish and their values reach this panel's estimator
        SwingUtilities.invokeAndWait( () -> { } );
        RunningProgram.waitFor( () -> ThreadPools.calibrationTask == null || ThreadPools.calibrationTask.isDone() );
        SwingUtilities.invokeAndWait( () -> { } );
        AstroPixelProcessor.statusPanel = programStatusPanel;
        CalibrationState.estimator = programEstimator;
        // Resets the exponents, which the slider window test sets to 2 and 3.
        CalibrationState.brightnessExponent = CalibrationState.contrastExponent = CalibrationState.baExponent = 1;
    }

    private static BufferedImage frame( int background, int w, int h ) {
        BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // v is the background plus 0 to 4, and blue is half of v; for example at (1, 0) v
                // = 120 + 7 mod 5 = 122 and blue is 61.
                int v = background + ((x * 7 + y * 13) % 5);
                image.setRGB( x, y, (v << 16) | (v << 8) | (v / 2) );
            }
        }
        return image;
    }

    @Test
    void movingTheBaSliderRendersTheShownFrameDarker() throws Exception {
        // This test uses the program's panel rather than the fresh one built in createPanel.
        ControlPanel panel = (ControlPanel) AstroPixelProcessor.topComponent;
        CalibrationState.estimator = programEstimator;
        Object[] data = new Object[50];
        data[1] = frame( 120, 16, 16 );
        // a tool of an earlier test may still put its frame back: show this one until it stays
        RunningProgram.waitFor( () -> {
            // Shows the frame again only while no render is running, until this record stays in
            // CalibrationState.args.
            if (CalibrationState.args != data && (ThreadPools.calibrationTask == null || ThreadPools.calibrationTask.isDone())) {
                ImageViewer.show( data );
            }
            return CalibrationState.args == data && CalibrationState.finished;
        } );
        // Keeps only the green bits; comparing masked values orders the same as comparing the
        // channel itself.
        int before = shownImage().getRGB( 3, 3 ) & 0xff00;

        SwingUtilities.invokeAndWait( () -> panel.baSlider.setValue( 20000 ) );
        RunningProgram.waitFor( () -> (shownImage().getRGB( 3, 3 ) & 0xff00) < before );
        assertEquals( "BA:20000", panel.baLabel.getText() );
        // Sets BA back to 0 for later tests.
        SwingUtilities.invokeAndWait( () -> panel.baSlider.setValue( 0 ) );
    }

    @Test
    void sliderWindowRecentresOnTheValueAndClampsAtBothEnds() throws Exception {
        // Each slider model gets a value within 0..4096, and its update task is then run directly
        // on the event thread, with maxValue 4096 as the upper bound.
        SwingUtilities.invokeAndWait( () -> {
            panel.maxValue = 4096;
            CalibrationState.brightnessExponent = 2;
            panel.brightnessSlider.getModel().setRangeProperties( 4000, 0, 0, 4096, false );
            new BrightnessUpdateTask( panel.brightnessListener, new ChangeEvent( panel.brightnessSlider ) ).run();
            CalibrationState.contrastExponent = 3;
            panel.contrastSlider.getModel().setRangeProperties( 5, 0, 0, 4096, false );
            new ContrastUpdateTask( panel.contrastListener, new ChangeEvent( panel.contrastSlider ) ).run();
            CalibrationState.baExponent = 3;
            panel.baSlider.getModel().setRangeProperties( 1000, 0, 0, 4096, false );
            new BaSliderUpdateTask( panel.baListener, new ChangeEvent( panel.baSlider ) ).run();
        } );
        // the bound changes post further update tasks; let them settle before reading the panel
        SwingUtilities.invokeAndWait( () -> { } );
        SwingUtilities.invokeAndWait( () -> { } );
        // upper clamp: 3872..4128 shifts down to end at maxValue
        assertEquals( 3840, panel.brightnessSlider.getMinimum() );
        assertEquals( 4096, panel.brightnessSlider.getMaximum() );
        // The value label is keyed at the new midpoint, (3840 + 4096) / 2 = 3968.
        assertEquals( panel.brightnessLabel, panel.brightnessLabels.get( 3968 ) );
        // lower clamp: -3..13 shifts up to start at 0
        assertEquals( 0, panel.contrastSlider.getMinimum() );
        assertEquals( 16, panel.contrastSlider.getMaximum() );
        // inside the range the window is centred on the value
        assertEquals( 992, panel.baSlider.getMinimum() );
        assertEquals( 1008, panel.baSlider.getMaximum() );
    }

    @Test
    void fifthModeShowsTheRangeInFractionsOfFullScale() throws Exception {
        SwingUtilities.invokeAndWait( () -> panel.baSlider.setValue( 32768 ) );
        SwingUtilities.invokeAndWait( () -> panel.selectFifth( true ) );
        // 32768 shows as 500008 of 1000000, which matches 32768 / 65535 = 0.5000076 rounded to
        // millionths.
        assertEquals( 1000000, panel.baSlider.getMaximum() );
        assertEquals( 500008, panel.baSlider.getValue() );
        // The maximum label has three decimals and the BA label six.
        assertEquals( "1.000", panel.baMaxLabel.getText() );
        assertEquals( "BA:0.500008", panel.baLabel.getText() );
    }

    @Test
    void autoModeMapsTheBackgroundToAQuarterAndMovesTheBrightnessSlider() throws Exception {
        // A 64 x 64 frame with a background of 40 to 44 and one white pixel at (10, 10).
        BufferedImage image = frame( 40, 64, 64 );
        image.setRGB( 10, 10, 0xffffff );
        SwingUtilities.invokeAndWait( () -> panel.selectFourth( true ) );
        // the mode change re-renders the shown frame with its own auto estimate; let that settle first
        SwingUtilities.invokeAndWait( () -> { } );
        RunningProgram.waitFor( () -> ThreadPools.calibrationTask == null || ThreadPools.calibrationTask.isDone() );
        SwingUtilities.invokeAndWait( () -> { } );
        // The estimator is applied to the test image directly; green at (20, 20) must land within
        // 40 of 64, a quarter of 256.
        BufferedImage shown = CalibrationState.estimator.apply( image );
        int green = (shown.getRGB( 20, 20 ) >> 8) & 0xff;
        assertTrue( Math.abs( green - 64 ) < 40, "background at " + green );
        // The white pixel stays white.
        assertEquals( 0xffffff, shown.getRGB( 10, 10 ) & 0xffffff );
        SwingUtilities.invokeAndWait( () -> { } );
        // After the queue drains, the brightness slider shows CalibrationState.sliderValue.
        assertEquals( CalibrationState.sliderValue, panel.brightnessSlider.getValue() );
        assertTrue( panel.brightnessSlider.getValue() > 0 );
    }

    @Test
    void saturationChangesOnlyPixelsAboveTheThreshold() throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            panel.saturationSlider.setValue( 200 );
            panel.satThresholdSlider.setValue( 50 );
        } );
        BufferedImage image = new BufferedImage( 2, 1, BufferedImage.TYPE_INT_RGB );
        image.setRGB( 0, 0, 0x403020 );
        image.setRGB( 1, 0, 0xe0c0a0 );
        BufferedImage shown = CalibrationState.estimator.apply( image );
        // The dark pixel below the threshold comes out unchanged, while the bright one gains red
        // and loses blue, so it becomes more saturated.
        assertEquals( 0x403020, shown.getRGB( 0, 0 ) & 0xffffff );
        assertTrue( ((shown.getRGB( 1, 0 ) >> 16) & 0xff) > 0xe0 );
        assertTrue( (shown.getRGB( 1, 0 ) & 0xff) < 0xa0 );
    }
}
