/*
 * Each test paints a synthetic 240 x 180 frame with a small fixed noise pattern, opens it through
 * ImageViewer and waits on CalibrationState until it is shown. startTool then waits for
 * ThreadPools.ready and the box creator's log line. Boxes are drawn by calling
 * ThreadPools.areaBoxMouseHandler directly with synthetic press, drag and release events, after
 * mapping image pixels to viewer coordinates through the inverse of TaskPanel's viewer-to-image
 * transform. Results are read back from the PNG saved in a fresh temporary working directory.
 * ThreadPools.active marks a running tool: each test waits until none is running, and the
 * AfterEach cancels any tool a failed test left open.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RunningProgram;
import com.dalrivio.astropixelprocessor.UserPreferences;

/**
 * Light pollution removal, background calibration and vignetting removal: each tool started from
 * its TOOLS button on a shown synthetic frame, boxes drawn through the viewer's box handler, then
 * calculate and OK & SAVE or cancel.
 */
class AreaBoxToolsTest {

	/**
	 * Frame size in image pixels; grid and the mean checks place their squares relative to it.
	 */
	static final int W = 240;
	static final int H = 180;
	File directory;

	@BeforeEach
	void start() throws Exception {
		RunningProgram.start();
		directory = Files.createTempDirectory("tools").toFile();
		// Saved results land in this per-test folder, so the cancel test can check that it stays
		// empty.
		UserPreferences.workingDirectoryFile = directory;
		RunningProgram.waitFor(() -> !ThreadPools.active);
	}

	@AfterEach
	void cancelLeftOpenTask() throws Exception {
		// A test that failed midway can leave its tool open; CANCEL closes it before the next test
		// starts.
		if (ThreadPools.active) {
			click("CANCEL");
			RunningProgram.waitFor(() -> !ThreadPools.active);
		}
	}

	interface Pixel {
		int[] rgb(int x, int y);
	}

	/** Shows a frame named frame.png whose pixels come from the function. */
	private static Object[] show(Pixel pixel) throws Exception {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int[] c = pixel.rgb(x, y);
				// The noise adds 0 to 2 from (7x + 13y) mod 3, so no area is exactly flat; for
				// example pixel (1, 1) gets 20 mod 3 = 2. Each channel value plus 2 must stay at
				// or below 255, or it carries into the next channel's bits.
				int noise = (x * 7 + y * 13) % 3;
				image.setRGB(x, y, ((c[0] + noise) << 16) | ((c[1] + noise) << 8) | (c[2] + noise));
			}
		}
		// A 50-slot frame record: slot 1 holds the image, and slot 16 holds the file frame.png,
		// after which the saved results in these tests are named.
		Object[] frame = new Object[50];
		frame[1] = image;
		frame[16] = new File("frame.png");
		// Cleared before opening, so the wait below sees this frame finish and not a previous one.
		CalibrationState.finished = false;
		ImageViewer.open(frame);
		RunningProgram.waitFor(() -> CalibrationState.args == frame && CalibrationState.finished);
		return frame;
	}

	/** Clicks the tool's button and waits until boxes can be drawn. */
	private static TaskPanel startTool(String button) throws Exception {
		// Cleared first, so the wait below cannot pass on a true value left by an earlier tool.
		ThreadPools.ready = false;
		RunningProgram.click(RunningProgram.button(button));
		TaskPanel panel = RunningProgram.component(TaskPanel.class, p -> true);
		RunningProgram.waitFor(() -> ThreadPools.ready && log().contains("starting interactive area select box creator"));
		return panel;
	}

	private static String log() {
		// resultArea stays null until a tool panel has been built, and an empty log is returned
		// until then.
		return TaskPanel.resultArea == null ? "" : TaskPanel.resultArea.getText();
	}

	/** Drags a box given in image pixels on the active viewer. */
	private static void drag(int x1, int y1, int x2, int y2) throws Exception {
		drag(toViewer(x1, y1), toViewer(x2, y2));
	}

	/** Drags from a to b in viewer coordinates. */
	private static void drag(Point2D a, Point2D b) throws Exception {
		// The box count is taken first, so the wait below passes either when the list grows or
		// when the handler is no longer busy, as happens for a rejected box.
		int before = ThreadPools.areaBoxes.size();
		Component viewer = ViewerOptions.activeViewer();
		// Each event goes straight to the handler, on the event thread, with short pauses between
		// the steps as in a real drag.
		SwingUtilities.invokeAndWait(() -> ThreadPools.areaBoxMouseHandler.mousePressed(mouse(viewer, MouseEvent.MOUSE_PRESSED, a)));
		Thread.sleep(40);
		SwingUtilities.invokeAndWait(() -> ThreadPools.areaBoxMouseHandler.mouseDragged(mouse(viewer, MouseEvent.MOUSE_DRAGGED, b)));
		Thread.sleep(40);
		SwingUtilities.invokeAndWait(() -> ThreadPools.areaBoxMouseHandler.mouseReleased(mouse(viewer, MouseEvent.MOUSE_RELEASED, b)));
		// the polling loop has taken the box (or rejected it) once it clears busy again
		RunningProgram.waitFor(() -> !ThreadPools.areaBoxMouseHandler.busy || ThreadPools.areaBoxes.size() > before);
		Thread.sleep(40);
	}

	private static Point2D toViewer(int x, int y) throws NoninvertibleTransformException {
		AffineTransform toImage = TaskPanel.viewerToImageTransform();
		Point2D p = new Point2D.Double(x, y);
		// With no transform yet, image and viewer coordinates are taken as equal.
		return toImage == null ? p : toImage.inverseTransform(p, null);
	}

	private static MouseEvent mouse(Component viewer, int id, Point2D p) {
		return new MouseEvent(viewer, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(),
				(int) p.getY(), 1, false, MouseEvent.BUTTON1);
	}

	private static void grid(int columns, int rows) throws Exception {
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				// Columns spread from x = 10 to 10 + (W - 50) = 200, so a 28 px box ends at 228,
				// inside W = 240. With 3 columns x is 10, 105 and 200. Math.max keeps a single
				// column or row from dividing by zero.
				int x = 10 + i * (W - 50) / Math.max(1, columns - 1);
				int y = 10 + j * (H - 50) / Math.max(1, rows - 1);
				drag(x, y, x + 28, y + 28);
			}
		}
	}

	private static void click(String button) throws Exception {
		AbstractButton b = RunningProgram.button(button);
		// Unlike RunningProgram.click, this waits until the button's handler has run, so it is
		// used only for buttons that open no modal dialog.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	private static void calculate() throws Exception {
		// Counts the lines that report a finished calculation. The split limit of -1 keeps
		// trailing empty pieces, so n markers always give n + 1 pieces, even when a marker ends
		// the log.
		int before = log().split("model type|sending calibrated", -1).length;
		// the tool brings the TOOLS tab forward again, on the event thread
		boolean[] offEventThread = new boolean[1];
		// OR-ing keeps a single tab change made off the event thread on record.
		ChangeListener tabListener = e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
		SwingUtilities.invokeAndWait(() -> {
			// Index 0 is selected first, so the check below passes only if the tool itself
			// switches to index 1.
			AstroPixelProcessor.tabbedPane.setSelectedIndex(0);
			AstroPixelProcessor.tabbedPane.addChangeListener(tabListener);
		});
		click("(RE)-CALCULATE");
		try {
			RunningProgram.waitFor(() -> log().split("model type|sending calibrated", -1).length > before);
		} catch (AssertionError e) {
			// Rethrows with the box count and the log, to show why no result arrived.
			throw new AssertionError(ThreadPools.areaBoxes.size() + " boxes, log: " + log());
		}
		// The pause lets a late tab change reach the listener before the listener is removed.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.tabbedPane.removeChangeListener(tabListener));
		assertEquals(1, AstroPixelProcessor.tabbedPane.getSelectedIndex());
		assertFalse(offEventThread[0]);
	}

	private BufferedImage okAndSave(String name) throws Exception {
		// OK & SAVE is enabled again once the calculation is done
		AbstractButton ok = RunningProgram.button("OK & SAVE");
		RunningProgram.waitFor(ok::isEnabled);
		SwingUtilities.invokeAndWait(ok::doClick);
		File file = new File(directory, name);
		// Waits for the tool to end as well as for the file to exist, so the image is read after
		// the tool has finished.
		RunningProgram.waitFor(() -> !ThreadPools.active && file.isFile());
		return ImageIO.read(file);
	}

	/**
	 * Mean of one 8-bit channel over a size x size square at (x0, y0); following the TYPE_INT_RGB
	 * packing, shift 16 reads red, 8 green and 0 blue.
	 */
	private static double mean(BufferedImage image, int x0, int y0, int size, int shift) {
		double sum = 0;
		for (int y = y0; y < y0 + size; y++) {
			for (int x = x0; x < x0 + size; x++) {
				sum += (image.getRGB(x, y) >> shift) & 0xff;
			}
		}
		return sum / (size * size);
	}

	@Test
	void lightPollutionRemovalRemovesALinearGradient() throws Exception {
		// Red rises from 40 toward 120 left to right, green does the same plus 0 to 20 top to
		// bottom, and blue rises from 30 toward 90.
		show((x, y) -> new int[] { 40 + 80 * x / W, 40 + 80 * x / W + 20 * y / H, 30 + 60 * x / W });
		startTool("REMOVE LIGHT POLLUTION");
		grid(3, 2);
		calculate();
		assertTrue(log().contains("ch = 3 bg = "), log());
		BufferedImage out = okAndSave("frame_Remove_Light_Pollution_Gradients.png");
		for (int shift : new int[] { 16, 8, 0 }) {
			// Left square x 5..24 and right square x 215..234 in rows 80..99; in the input their
			// red means differ by about 70, and after removal every channel must differ by less
			// than 3.
			double left = mean(out, 5, 80, 20, shift);
			double right = mean(out, W - 25, 80, 20, shift);
			assertTrue(Math.abs(left - right) < 3, shift + ": " + left + " vs " + right);
		}
	}

	@Test
	void backgroundCalibrationEqualisesTheChannelBackgrounds() throws Exception {
		// Flat channel backgrounds of 90, 60 and 30 before calibration.
		show((x, y) -> new int[] { 90, 60, 30 });
		startTool("CALIBRATE BACKGROUND");
		grid(2, 2);
		calculate();
		BufferedImage out = okAndSave("frame_Calibrate_Background.png");
		// Red and green must each come within 1.5 of blue in the 40 x 40 square at (50, 50).
		assertEquals(mean(out, 50, 50, 40, 16), mean(out, 50, 50, 40, 0), 1.5);
		assertEquals(mean(out, 50, 50, 40, 8), mean(out, 50, 50, 40, 0), 1.5);
	}

	@Test
	void vignettingRemovalFlattensVignettingAndWritesTheArtificialFlat() throws Exception {
		show((x, y) -> {
			// r2 is 0 at the centre and 1 at a corner; for (0, 0) it is (14400 + 8100) / (14400 +
			// 8100).
			double r2 = ((x - W / 2.0) * (x - W / 2.0) + (y - H / 2.0) * (y - H / 2.0)) / (W * W / 4.0 + H * H / 4.0);
			// v falls from 120 at the centre to 72 at the corners.
			int v = (int) Math.round(120 * (1 - 0.4 * r2));
			return new int[] { v, v, v };
		});
		startTool("REMOVE VIGNETTING");
		grid(3, 3);
		calculate();
		JCheckBox flat = RunningProgram.component(JCheckBox.class, box -> box.getText().equals("CREATE ARTIFICIAL FLAT"));
		SwingUtilities.invokeAndWait(() -> flat.setSelected(true));
		BufferedImage out = okAndSave("frame_Remove_Vignetting.png");
		// In the input, the green mean of the centre square and that of the 12 x 12 corner square
		// differ by about 40; after removal they must come within 4.
		assertEquals(mean(out, W / 2 - 10, H / 2 - 10, 20, 8), mean(out, 2, 2, 12, 8), 4);
		assertTrue(new File(directory, "frame_Remove_Vignetting_artificial_flat.png").isFile());
	}

	@Test
	void tooFewOrTooSmallBoxesAreRefusedUndoCountsAndCancelKeepsTheFrame() throws Exception {
		Object[] frame = show((x, y) -> new int[] { 50 + x / 4, 50, 50 });
		int pixel = ((BufferedImage) frame[1]).getRGB(100, 100);
		TaskPanel panel = startTool("REMOVE LIGHT POLLUTION");
		// the minimum size counts viewer pixels: 10 x 40 is too narrow
		Point2D corner = toViewer(20, 20);
		drag(corner, new Point2D.Double(corner.getX() + 10, corner.getY() + 40));
		// A refused box never enters the list, and the info area says why.
		assertEquals(0, ThreadPools.areaBoxes.size());
		RunningProgram.waitFor(() -> panel.infoArea.getText().contains("Area select box is too small"));
		// Two valid 40 x 40 boxes, still too few for the tool to calculate.
		drag(20, 20, 60, 60);
		drag(100, 20, 140, 60);
		click("(RE)-CALCULATE");
		RunningProgram.waitFor(() -> log().contains("create more area select boxes please..."));
		click("UNDO AREA SELECTBOX");
		// Undo removes the newest box first, and the log names it #2.
		RunningProgram.waitFor(() -> log().contains("removing last area select box #2"));
		assertEquals(1, ThreadPools.areaBoxes.size());
		click("UNDO AREA SELECTBOX");
		// The second undo empties the list, and the third meets the empty case.
		click("UNDO AREA SELECTBOX");
		RunningProgram.waitFor(() -> log().contains("no area select boxes left to remove" + System.lineSeparator()));
		click("CANCEL");
		// After cancel the same frame record is shown again, its pixel is unchanged and no file is
		// written.
		RunningProgram.waitFor(() -> !ThreadPools.active && CalibrationState.args == frame && CalibrationState.finished);
		assertSame(frame, CalibrationState.args);
		assertEquals(pixel, ((BufferedImage) frame[1]).getRGB(100, 100));
		assertEquals(0, directory.list().length);
	}

	@Test
	void aBoxOnABrightPatchScoresRedAndRemoveRedDropsIt() throws Exception {
		show((x, y) -> {
			// A 40 x 40 patch, 60 brighter in every channel, at x 100..139 and y 70..109, over a
			// red gradient.
			int patch = (x >= 100 && x < 140 && y >= 70 && y < 110) ? 60 : 0;
			return new int[] { 40 + 40 * x / W + patch, 40 + patch, 40 + patch };
		});
		startTool("REMOVE LIGHT POLLUTION");
		// The 4 x 3 grid fills indices 0 to 11, so the box dragged onto the patch is index 12.
		grid(4, 3);
		drag(105, 75, 135, 105);
		calculate();
		double[] patch = ThreadPools.areaBoxes.get(12);
		// Slot 8 of a box record holds its score; the patch box must score above 2, and after
		// REMOVE YELLOW every remaining score must be at most 1.
		assertTrue(patch[8] > 2, "score " + patch[8]);
		click("REMOVE RED");
		// contains compares arrays by reference, so this checks that this exact box record was
		// removed.
		assertFalse(ThreadPools.areaBoxes.contains(patch));
		click("REMOVE YELLOW");
		for (double[] box : ThreadPools.areaBoxes) {
			assertTrue(box[8] <= 1);
		}
		click("CANCEL");
		RunningProgram.waitFor(() -> !ThreadPools.active);
	}

}
