/*
 * Exercises the image viewer in the running program: switching between the OpenGL and CPU viewers,
 * the OpenGL profile probe, click zoom in the CPU viewer, a zoom cancelled mid-way, and moving the
 * viewer into its own window and back. The helpers build a frame array, open it and wait until
 * CalibrationState reports it shown, and set the renderer toggle then wait until the toggle is
 * enabled and any calibration task is done. The tests then read static fields of ThreadPools,
 * AstroPixelProcessor and the viewer classes, so each runs after start has called
 * RunningProgram.start.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RunningProgram;
import com.dalrivio.astropixelprocessor.UserPreferences;

class ViewerJobsTest {

	@BeforeEach
	void start() throws Exception {
		RunningProgram.start();
	}

	/** An image array as the frame loader builds it: slot 1 the image (red left half), slot 16 its file. */
	private static Object[] frame(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.RED);
		// The red left half (150 px of a 300 px frame) keeps the image from being uniform.
		g.fillRect(0, 0, width / 2, height);
		Object[] data = new Object[50];
		data[1] = image;
		// The file is only named, never written.
		data[16] = new File("viewer-test.png");
		return data;
	}

	private static void open(Object[] data) throws Exception {
		// Cleared first so the wait cannot succeed on a frame opened earlier.
		CalibrationState.finished = false;
		SwingUtilities.invokeAndWait(() -> ImageViewer.open(data));
		RunningProgram.waitFor(() -> CalibrationState.args == data && CalibrationState.finished);
	}

	private static void toggle(boolean openGl) throws Exception {
		// The selection is only changed when it differs; the wait below runs either way.
		if (AstroPixelProcessor.imageViewerToggle.isSelected() != openGl) {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.imageViewerToggle.setSelected(openGl));
		}
		RunningProgram.waitFor(() -> AstroPixelProcessor.imageViewerToggle.isEnabled() && (ThreadPools.calibrationTask == null || ThreadPools.calibrationTask.isDone()));
		// Flushes events queued by the swap before the caller inspects components.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The OpenGL viewer shows the frame; the toggle swaps to the CPU viewer and back, and the frame stays shown. */
	@Test
	void toggleSwapsOpenGlAndCpuViewerKeepingTheFrame() throws Exception {
		// Skipped, not failed, where no OpenGL profile exists.
		assumeTrue(AstroPixelProcessor.glAvailable, "no OpenGL profile on this display");
		toggle(true);
		open(frame(300, 200));
		assertNotNull(ThreadPools.fallbackViewer);
		assertEquals(300, GlFallbackImageViewer.image.getWidth());
		RunningProgram.waitFor(() -> GlFallbackImageViewer.glReady);

		toggle(false);
		assertNull(ThreadPools.fallbackViewer, "the embedded OpenGL viewer is destroyed");
		// The label text includes its surrounding spaces.
		assertEquals("  CPU  ", AstroPixelProcessor.rendererLabel.getText());
		assertEquals(300, CpuImageViewer.image.getWidth());

		toggle(true);
		assertNull(ThreadPools.cpuViewer);
		assertEquals(300, GlFallbackImageViewer.image.getWidth());
	}

	/** The profile probe builds the OpenGL viewer where a profile is found, and the CPU viewer with OpenGL disabled. */
	@Test
	void profileProbeFallsBackToCpuViewer() throws Exception {
		toggle(true);
		// With false the probe builds the CPU viewer, turns OpenGL off and logs it.
		SwingUtilities.invokeAndWait(() -> GlProfileSelector.selectOpenGlProfile(false));
		assertNotNull(ThreadPools.cpuViewer);
		assertNull(ThreadPools.fallbackViewer);
		assertFalse(AstroPixelProcessor.glEnabled);
		assertTrue(AstroPixelProcessor.logBuffer.contains("openGL is permanently disabled"));

		SwingUtilities.invokeAndWait(() -> GlProfileSelector.selectOpenGlProfile(true));
		// With true the OpenGL viewer exists exactly when a profile is available, and the CPU
		// viewer is gone in that case.
		assertEquals(AstroPixelProcessor.glAvailable, ThreadPools.fallbackViewer != null);
		assertEquals(AstroPixelProcessor.glAvailable, ThreadPools.cpuViewer == null);
	}

	/** A left click zooms the CPU viewer to a zoom level, the bars follow the clicked point; a right click zooms back. */
	@Test
	void clickZoomsCpuViewerToZoomLevelAroundThePoint() throws Exception {
		toggle(false);
		// A 1200x800 frame gives room to zoom and scroll.
		open(frame(1200, 800));
		CpuImageViewer viewer = ThreadPools.cpuViewer;
		RunningProgram.waitFor(() -> CpuImageViewer.scaledImageWidth > 0 && viewer.getWidth() > 0);
		zoomAt(viewer, viewer.getWidth() * 3 / 4, viewer.getHeight() * 3 / 4, MouseEvent.BUTTON1);

		// The shown magnification is the fit scale times zoomScale and must match one entry of
		// zoomLevels within 1e-9.
		double magnification = CpuImageViewer.scale * ThreadPools.zoomScale;
		boolean onLevel = ThreadPools.zoomScale == 1.0;
		for (double level : AstroPixelProcessor.zoomLevels) {
			onLevel |= Math.abs(magnification - level) < 1e-9;
		}
		assertTrue(ThreadPools.zoomScale > 1.0 && onLevel, "zoomed in to a zoom level: " + magnification);
		// Maximum minus visible amount is the largest value a bar can take; a click at the 3/4
		// point should put both bars past half of it.
		int horizontalRange = AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum() - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount();
		int verticalRange = AstroPixelProcessor.cpuVerticalScrollBar.getMaximum() - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount();
		assertTrue(AstroPixelProcessor.cpuHorizontalScrollBar.getValue() > horizontalRange / 2, "horizontal bar follows the click");
		assertTrue(AstroPixelProcessor.cpuVerticalScrollBar.getValue() > verticalRange / 2, "vertical bar follows the click");

		// A right click returns zoomScale to exactly 1.
		zoomAt(viewer, 10, 10, MouseEvent.BUTTON3);
		assertEquals(1.0, ThreadPools.zoomScale, 1e-9);
	}

	/** A zoom cancelled while it waits for the event thread, as a newer zoom does, runs no further steps. */
	@Test
	void aCancelledZoomStopsWhereItWaits() throws Exception {
		toggle(false);
		open(frame(1200, 800));
		CpuImageViewer viewer = ThreadPools.cpuViewer;
		RunningProgram.waitFor(() -> CpuImageViewer.scaledImageWidth > 0 && viewer.getWidth() > 0);
		// Cleared so the assertion below shows whether the zoom ran to its end.
		viewer.zoomComplete = false;
		CountDownLatch hold = new CountDownLatch(1);
		// The click runs on the event thread, which then blocks on the latch, so whatever the zoom
		// queues for that thread must wait.
		SwingUtilities.invokeLater(() -> {
			viewer.mouseClicked(new MouseEvent(viewer, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		// layoutPending marks the zoom as waiting for the event thread.
		RunningProgram.waitFor(() -> viewer.layoutPending);
		double scale = ThreadPools.zoomScale;
		// Cancelled while the event thread is held; after release it gets a second for any further
		// step, then a final flush.
		viewer.zoomTask.cancel(true);
		Thread.sleep(100);
		hold.countDown();
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(viewer.zoomComplete);
		// A cancelled zoom leaves the zoom scale as it was.
		assertEquals(scale, ThreadPools.zoomScale, 1e-9);
	}

	private static void zoomAt(CpuImageViewer viewer, int x, int y, int button) throws Exception {
		// The modifier mask matches the pressed button.
		int mask = (button == MouseEvent.BUTTON1) ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		SwingUtilities.invokeAndWait(() -> viewer.mouseClicked(new MouseEvent(viewer, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), mask, x, y, 1, false, button)));
		// Done only when the zoom task has ended and the viewer no longer reports an active zoom.
		RunningProgram.waitFor(() -> viewer.zoomTask.isDone() && !viewer.zoomActive);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** "image viewer in window" moves the viewer into its own window and back. */
	@Test
	void viewerMovesIntoItsOwnWindowAndBack() throws Exception {
		toggle(false);
		open(frame(200, 100));
		SwingUtilities.invokeAndWait(() -> {
			// The flag and applyDisplayState run in one event-thread task, so the checks after it
			// see the finished move.
			AstroPixelProcessor.imageViewerDetached = true;
			UserPreferences.applyDisplayState(AstroPixelProcessor.frameListDetached, true, AstroPixelProcessor.frameListDetached, false);
		});
		assertTrue(AstroPixelProcessor.cpuViewerWindow.isShowing());
		// The same CPU viewer object is now inside the separate window, still holding the 200 px
		// frame.
		assertTrue(SwingUtilities.isDescendingFrom(ThreadPools.cpuViewer, AstroPixelProcessor.cpuViewerWindow));
		assertEquals(200, CpuImageViewer.image.getWidth());

		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.imageViewerDetached = false;
			UserPreferences.applyDisplayState(AstroPixelProcessor.frameListDetached, false, AstroPixelProcessor.frameListDetached, true);
		});
		assertFalse(AstroPixelProcessor.cpuViewerWindow.isShowing());
		// Moving back puts that viewer under the main window again and hides the separate one.
		assertTrue(SwingUtilities.isDescendingFrom(ThreadPools.cpuViewer, AstroPixelProcessor.mainWindow));
		assertEquals(200, CpuImageViewer.image.getWidth());
	}
}
