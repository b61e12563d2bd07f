package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RunningProgram;
import com.dalrivio.astropixelprocessor.UserPreferences;

/**
 * Star colour calibration driven as a user does: show a background calibrated frame, start
 * the tool from the TOOLS tab, drag one box over the viewer, calculate, then OK & SAVE or cancel.
 */
class StarColorCalibrationTest {

	static final int SIZE = 300;
	static final int BACKGROUND = 25;

	@TempDir
	static Path directory;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.start();
		UserPreferences.workingDirectoryFile = directory.toFile();
	}

	/**
	 * A frame after background calibration: neutral background, gaussian stars of a spread of
	 * colours around white, with red raised by 30 % and blue lowered by 30 %. Without a blue
	 * channel the blue band stays empty.
	 */
	static Object[] frame(int stars, boolean blue) {
		Random random = new Random(stars);
		double[][] light = new double[3][SIZE * SIZE];
		double[] cast = { 1.3, 1.0, blue ? 0.7 : 0 };
		int[][] placed = new int[stars][];
		for (int s = 0; s < stars; s++) {
			int cx, cy;
			boolean free;
			do {
				cx = 20 + random.nextInt(SIZE - 40);
				cy = 20 + random.nextInt(SIZE - 40);
				free = true;
				for (int k = 0; k < s; k++) {
					free &= Math.hypot(placed[k][0] - cx, placed[k][1] - cy) > 24;
				}
			} while (!free);
			placed[s] = new int[] { cx, cy };
			double temperature = (random.nextDouble() - 0.5) * 0.5;
			double[] colour = { Math.exp(-temperature), 1, Math.exp(temperature) };
			double peak = 40 + random.nextInt(80);
			double sigma = 1.5 + random.nextDouble();
			for (int y = cy - 10; y <= cy + 10; y++) {
				for (int x = cx - 10; x <= cx + 10; x++) {
					double g = peak * Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (2 * sigma * sigma));
					for (int c = 0; c < 3; c++) {
						light[c][y * SIZE + x] += g * colour[c] * cast[c];
					}
				}
			}
		}
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < SIZE * SIZE; i++) {
			int rgb = 0;
			for (int c = 0; c < 3; c++) {
				double v = (c < 2 || blue) ? BACKGROUND + light[c][i] + random.nextGaussian() : 0;
				rgb |= (int) Math.max(0, Math.min(255, Math.round(v))) << (16 - 8 * c);
			}
			image.setRGB(i % SIZE, i / SIZE, rgb);
		}
		Object[] data = new Object[50];
		data[1] = image;
		data[16] = new File(directory.toFile(), "stars.png");
		data[30] = new double[] { BACKGROUND, BACKGROUND, BACKGROUND };
		return data;
	}

	/** Shows the frame, starts the tool and drags a box over the whole viewer. */
	static void startTool(Object[] frame) throws Exception {
		CalibrationState.finished = false;
		ImageViewer.open(frame);
		RunningProgram.waitFor(() -> CalibrationState.args == frame && CalibrationState.finished);
		RunningProgram.click(RunningProgram.button("CALIBRATE STAR COLORS"));
		RunningProgram.button("(RE)-CALCULATE");
		Component viewer = RunningProgram.component(Component.class,
				c -> Arrays.asList(c.getMouseListeners()).contains(ThreadPools.areaBoxMouseHandler));
		int w = viewer.getWidth() - 2, h = viewer.getHeight() - 2;
		// the panel starts listening to the viewer a moment after it shows; drag again until it took the box
		for (int i = 0; i < 40 && ThreadPools.areaBoxes.isEmpty(); i++) {
			SwingUtilities.invokeAndWait(() -> {
				long now = System.currentTimeMillis();
				viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
				viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, w, h, 0, false, MouseEvent.BUTTON1));
				viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_RELEASED, now, 0, w, h, 1, false, MouseEvent.BUTTON1));
			});
			Thread.sleep(250);
		}
		assertEquals(1, ThreadPools.areaBoxes.size());
	}

	/** Clicks calculate and waits until the task has ended, which enables undo again. */
	static void calculate() throws Exception {
		AbstractButton undo = RunningProgram.button("UNDO AREA SELECTBOX");
		SwingUtilities.invokeAndWait(RunningProgram.button("(RE)-CALCULATE")::doClick);
		RunningProgram.waitFor(() -> undo.isEnabled() || reportShown());
	}

	static boolean reportShown() {
		return Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog
				&& RunningProgram.find((JDialog) w, JTextArea.class, t -> t.getText().contains("not possible")) != null);
	}

	/** The text of the report dialog, which is then closed. */
	static String closeReport() throws Exception {
		JTextArea report = RunningProgram.component(JTextArea.class, t -> t.getText().contains("not possible"));
		String text = report.getText();
		RunningProgram.click(RunningProgram.button("OK"));
		AbstractButton undo = RunningProgram.button("UNDO AREA SELECTBOX");
		RunningProgram.waitFor(undo::isEnabled);
		return text;
	}

	/** OK & SAVE, then the saved result the tool shows. */
	static Object[] save() throws Exception {
		RunningProgram.click(RunningProgram.button("OK & SAVE"));
		RunningProgram.waitFor(() -> CalibrationState.args != null && CalibrationState.args[16] instanceof File
				&& ((File) CalibrationState.args[16]).getName().contains("Star_Color"));
		return CalibrationState.args;
	}

	/** Mean of ln(G/R) and ln(B/G) over the brightest pixel of every 20x20 block with a star. */
	static double[] starColour(BufferedImage image) {
		double gr = 0, bg = 0;
		int n = 0;
		for (int by = 0; by < SIZE; by += 20) {
			for (int bx = 0; bx < SIZE; bx += 20) {
				int best = 0, bestValue = 0;
				for (int y = by; y < by + 20; y++) {
					for (int x = bx; x < bx + 20; x++) {
						int p = image.getRGB(x, y), g = (p >> 8) & 255;
						if (g > bestValue) {
							bestValue = g;
							best = p;
						}
					}
				}
				double r = ((best >> 16) & 255) - BACKGROUND, g = bestValue - BACKGROUND, b = (best & 255) - BACKGROUND;
				if (g > 30 && r > 0 && b > 0 && Math.max(r, Math.max(g, b)) < 230 - BACKGROUND) {
					gr += Math.log(g / r);
					bg += Math.log(b / g);
					n++;
				}
			}
		}
		return new double[] { gr / n, bg / n };
	}

	/** Closes a report left open and cancels a session still running. */
	@AfterEach
	void endSession() throws Exception {
		if (reportShown()) {
			closeReport();
		}
		if (ThreadPools.active) {
			RunningProgram.click(RunningProgram.button("CANCEL"));
			RunningProgram.waitFor(() -> !ThreadPools.active);
		}
	}

	@Test
	void calibrationRemovesTheColourCastAndShowsTheCharts() throws Exception {
		Object[] frame = frame(40, true);
		double[] before = starColour((BufferedImage) frame[1]);
		assertTrue(before[0] < -0.15 && before[1] < -0.2);
		startTool(frame);
		calculate();
		assertTrue(TaskPanel.resultArea.getText().contains("applying calibration to original data"));
		Object[] result = save();
		assertInstanceOf(ChartPanel.class, result[34]);
		assertInstanceOf(ChartPanel.class, result[35]);
		assertTrue(((File) result[16]).isFile());
		// a relayout while the charts area is almost closed still stacks the panel and both charts
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.centerPanel.setSize(AstroPixelProcessor.centerPanel.getWidth(), 40);
			new ChartRelayoutRunnable().run();
		});
		assertEquals(3, AstroPixelProcessor.chartsPanel.getComponentCount());
		SwingUtilities.invokeAndWait(AstroPixelProcessor.contentPanel::validate);
		ChartLayoutListener.scheduleRelayout();
		double[] after = starColour((BufferedImage) result[1]);
		assertEquals(0, after[0], 0.08);
		assertEquals(0, after[1], 0.08);
		// the sky stays neutral at its level
		int sky = ((BufferedImage) result[1]).getRGB(5, 5);
		assertEquals(BACKGROUND, (sky >> 16) & 255, 4);
		assertEquals(BACKGROUND, sky & 255, 4);
	}

	@Test
	void twelveStarsOrFewerLeaveTheImageUncalibrated() throws Exception {
		Object[] frame = frame(9, true);
		startTool(frame);
		calculate();
		String report = closeReport();
		assertTrue(report.contains("There were only 9 stars detected"), report);
		Object[] result = save();
		assertInstanceOf(ChartPanel.class, result[34]);
		assertEquals(((BufferedImage) frame[1]).getRGB(150, 150), ((BufferedImage) result[1]).getRGB(150, 150));
	}

	@Test
	void aMonochromeImageIsNotCalibrated() throws Exception {
		startTool(frame(40, false));
		calculate();
		assertTrue(closeReport().contains("does not have Red, Green and Blue data"));
	}

	@Test
	void unchangedBoxesReuseTheStarsFound() throws Exception {
		startTool(frame(40, true));
		calculate();
		calculate();
		String log = TaskPanel.resultArea.getText();
		assertTrue(log.contains("no change in area select boxes, using previously found stars"), log);
		int first = log.indexOf("3x3 color calibration matrix"), second = log.lastIndexOf("3x3 color calibration matrix");
		assertTrue(second > first);
		assertEquals(log.substring(first, log.indexOf("Blue", first)), log.substring(second, log.indexOf("Blue", second)));
	}
}
