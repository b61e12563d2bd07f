/*
 * Checks star reduction in two ways: through the running program (open a frame in the viewer,
 * press STAR REDUCTION, move sliders, calculate, then save or cancel) and by building a
 * StarReductionTask and calling doInBackground directly on a synthetic field. starField gives the
 * same 16-bit gray field on every call, and value reads one pixel back as a fraction of 65535, so
 * separately built originals and results can be compared pixel by pixel. The GUI tests know the
 * viewer has shown a result by polling CalibrationState.finished together with
 * CalibrationState.args or CalibrationState.file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RunningProgram;
import com.dalrivio.astropixelprocessor.UserPreferences;

class StarReductionTest {

    /** Star centres; the first is bright (peak 0.6), the second faint (0.1), the rest 0.3. */
    static final int[][] STARS = { { 40, 40 }, { 120, 40 }, { 80, 80 }, { 40, 120 }, { 120, 120 }, { 160, 40 }, { 160, 160 },
                    { 40, 160 }, { 80, 160 }, { 160, 80 }, { 100, 60 }, { 60, 100 } };

    @TempDir
    Path folder;

    /** Gaussian stars (sigma 1.5 px) on a background of 0.1 with noise 0.01, as 16-bit gray. */
    static BufferedImage starField() {
        // TYPE_USHORT_GRAY has one 16-bit band, so samples run from 0 to 65535 and value divides
        // by 65535.0 to get back to the 0..1 scale used here.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_USHORT_GRAY);
        // A fixed seed makes the noise identical on every call, so a fresh starField() serves as
        // the unchanged original in the comparisons below.
        Random random = new Random(7);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                double v = 0.1 + 0.01 * random.nextGaussian();
                for (int s = 0; s < STARS.length; s++) {
                    double peak = s == 0 ? 0.6 : s == 1 ? 0.1 : 0.3;
                    double d2 = Math.pow(x - STARS[s][0], 2) + Math.pow(y - STARS[s][1], 2);
                    // Every star adds its gaussian to every pixel; at a centre d2 is 0, so the
                    // bright star reaches 0.1 + 0.6 = 0.7 plus noise. The closest centres, (80,80)
                    // and (100,60), are about 28 px apart, where exp(-800/4.5) adds nothing
                    // measurable.
                    v += peak * Math.exp(-d2 / (2 * 1.5 * 1.5));
                }
                // Clamped to 0..1 before scaling, so the 0.7 peak becomes round(0.7 * 65535) =
                // 45875.
                image.getRaster().setSample(x, y, 0, (int) Math.round(Math.max(0, Math.min(1, v)) * 65535));
            }
        }
        return image;
    }

    /**
     * star[0] is x and star[1] is y; only band 0 exists.
     */
    static double value(BufferedImage image, int[] star) {
        return image.getRaster().getSample(star[0], star[1], 0) / 65535.0;
    }

    @BeforeEach
    void start() throws Exception {
        RunningProgram.start();
    }

    /** Runs the task on the frame as the settings panel would, without the panel. */
    static BufferedImage reduce(BufferedImage frame, ReductionWindow window, boolean remove, float size, float peak, int k) throws Exception {
        // Each call gives the window a new ReductionPreview, so nothing from an earlier call is
        // left in it.
        window.preview = new ReductionPreview();
        Object[] data = new Object[50];
        data[1] = frame;
        // size and peak are passed as slider percentages and k as the noise multiple; the other
        // arguments stay fixed for every call.
        StarReductionTask task = new StarReductionTask(window, null, data, true, remove, 1f, 0.5f, size, peak, k);
        // doInBackground runs on the test thread, so the result is ready on return; slot 1 of the
        // returned array holds the output image.
        return (BufferedImage) task.doInBackground()[1];
    }

    /** Waits for the first result of the session the button opened. */
    static void awaitResult(ReductionWindow window) throws InterruptedException {
        // The preview is read once into a local because the field can be replaced while this check
        // runs.
        RunningProgram.waitFor(() -> {
            ReductionPreview preview = window.preview;
            return preview != null && preview.reducedImage != null;
        });
    }

    @Test
    void starReductionFromTheToolsTabSavesTheReducedFrame() throws Exception {
        // The field is written to the temporary folder so the viewer has a real file, which the
        // saved name is later derived from.
        File frame = folder.resolve("field.png").toFile();
        ImageIO.write(starField(), "png", frame);
        UserPreferences.workingDirectoryFile = folder.toFile();
        Object[] data = new Object[50];
        data[1] = ImageIO.read(frame);
        data[16] = frame;
        // Cleared before opening so the wait below cannot pass on state left by an earlier frame.
        CalibrationState.finished = false;
        ImageViewer.open(data);
        RunningProgram.waitFor(() -> CalibrationState.finished && frame.equals(CalibrationState.file));

        AbstractButton open = RunningProgram.button("STAR REDUCTION");
        // The button's first action listener is the ReductionWindow itself; holding it lets the
        // test read its sliders, buttons and results.
        ReductionWindow window = (ReductionWindow) open.getActionListeners()[0];
        RunningProgram.click(open);
        // the panel calculates at once (at 100% size and peak, the frame unchanged)
        awaitResult(window);
        // An empty task run with invokeAndWait returns only after every event queued before it has
        // been handled.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(AstroPixelProcessor.toolsPanel.isAncestorOf(AstroPixelProcessor.reductionScrollPane));
        // Kept so a later result can be recognised as a new object by identity.
        Object first = window.reductionResult;
        // a radius change clears the cached stars; smaller, dimmer stars show after calculate
        SwingUtilities.invokeAndWait(() -> {
            window.correctionRadiusSlider.setValue(15);
            window.starSizeSlider.setValue(50);
            window.peakIntensitySlider.setValue(50);
        });
        assertNull(window.reduction.stars);
        RunningProgram.click(window.calculateButton);
        // Passes only when a new result exists and the viewer is showing exactly that array.
        RunningProgram.waitFor(() -> window.reductionResult != first && CalibrationState.args == window.reductionResult
                        && CalibrationState.finished);
        // The bright star starts near 0.7, so it must end below roughly 0.5.
        assertTrue(value((BufferedImage) CalibrationState.args[1], STARS[0]) < value((BufferedImage) data[1], STARS[0]) - 0.2);

        RunningProgram.click(window.saveButton);
        // Expected output name: the input base name with "_starreduced" added, same format.
        File saved = folder.resolve("field_starreduced.png").toFile();
        // Saving closes the panel and makes the viewer show the saved file.
        RunningProgram.waitFor(() -> !window.panelOpen && saved.equals(CalibrationState.file) && CalibrationState.finished);
        BufferedImage written = ImageIO.read(saved);
        assertTrue(value(written, STARS[0]) < value((BufferedImage) data[1], STARS[0]) - 0.2);
        assertTrue(AstroPixelProcessor.toolsPanel.isAncestorOf(AstroPixelProcessor.loadingPanel));
    }

    @Test
    void cancelShowsTheFrameAsItWas() throws Exception {
        Object[] data = new Object[50];
        data[1] = starField();
        CalibrationState.finished = false;
        ImageViewer.open(data);
        RunningProgram.waitFor(() -> CalibrationState.finished && CalibrationState.args == data);
        AbstractButton open = RunningProgram.button("STAR REDUCTION");
        ReductionWindow window = (ReductionWindow) open.getActionListeners()[0];
        RunningProgram.click(open);
        awaitResult(window);
        RunningProgram.click(window.cancelButton);
        // After cancel the viewer shows the very same array it had before, checked with ==.
        RunningProgram.waitFor(() -> !window.panelOpen && CalibrationState.args == data && CalibrationState.finished);
        // the closed panel is no longer held by the shared scroll pane
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(AstroPixelProcessor.reductionScrollPane.getViewport().getView());
    }

    @Test
    void removeFillsTheStarsWhileReduceKeepsSmallerDimmerStars() throws Exception {
        // Both calls get their own window and field; k = 3 lets even the faint star be processed.
        BufferedImage removed = reduce(starField(), new ReductionWindow(), true, 100, 100, 3);
        BufferedImage reduced = reduce(starField(), new ReductionWindow(), false, 50, 50, 3);
        for (int s = 0; s < STARS.length; s++) {
            // Every centre returns to the 0.1 sky within 0.05, including the faint star, whose
            // original peak is about 0.2.
            assertEquals(0.1, value(removed, STARS[s]), 0.05);
        }
        // the bright star keeps a dimmer peak, and its light 2 px out drops more than its peak
        BufferedImage original = starField();
        // Two pixels out, the bright star adds 0.6 * exp(-4/4.5), about 0.25, above the sky in the
        // original.
        int[] side = { STARS[0][0] + 2, STARS[0][1] };
        assertTrue(value(reduced, STARS[0]) > 0.3);
        assertTrue(value(reduced, STARS[0]) < value(original, STARS[0]) - 0.2);
        // The reduced excess over sky must be under 30 % of that, about 0.074, a larger drop than
        // the peak's.
        assertTrue(value(reduced, side) - 0.1 < (value(original, side) - 0.1) * 0.3);
    }

    @Test
    void aSlopedSkyGivesTheRealStarsAndRemovingThemLeavesTheSky() throws Exception {
        // the sky brightens by 0.2 from left to right, 20 times its noise
        BufferedImage field = starField();
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // The added ramp is 0.2 * x / 200 of full scale, e.g. 6554 at x = 100; the sum is
                // capped at 65535 below.
                int v = field.getRaster().getSample(x, y, 0) + (int) Math.round(0.2 * x / 200 * 65535);
                field.getRaster().setSample(x, y, 0, Math.min(65535, v));
            }
        }
        ReductionWindow window = new ReductionWindow();
        BufferedImage removed = reduce(field, window, true, 100, 100, 3);
        // All twelve stars, and no more, are detected despite the slope.
        assertEquals(STARS.length, window.reduction.stars.length);
        for (int[] star : STARS) {
            double mean = 0;
            // p % 3 - 1 and p / 3 - 1 step through offsets -1..1, covering the 3x3 block around
            // the centre.
            for (int p = 0; p < 9; p++) {
                mean += value(removed, new int[] { star[0] + p % 3 - 1, star[1] + p / 3 - 1 }) / 9;
            }
            // The expected sky follows the ramp at the star's column, e.g. 0.1 + 0.2 * 160 / 200 =
            // 0.26 for a star at x = 160.
            assertEquals(0.1 + 0.2 * star[0] / 200, mean, 0.01);
        }
    }

    @Test
    void starsUnderKTimesTheNoiseAreLeftAlone() throws Exception {
        BufferedImage original = starField();
        // The faint star's 0.1 peak is 10 times the 0.01 noise: under 20, so k = 20 must leave it
        // unchanged, while k = 5 must reduce it.
        BufferedImage highK = reduce(starField(), new ReductionWindow(), false, 50, 50, 20);
        BufferedImage lowK = reduce(starField(), new ReductionWindow(), false, 50, 50, 5);
        assertEquals(value(original, STARS[1]), value(highK, STARS[1]), 1e-6);
        assertTrue(value(lowK, STARS[1]) < value(original, STARS[1]) - 0.03);
        // The bright star's 0.6 peak is 60 times the noise, so it is reduced even at k = 20.
        assertTrue(value(highK, STARS[0]) < value(original, STARS[0]) - 0.2);
    }
}
