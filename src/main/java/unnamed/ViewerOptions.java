package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Viewer mouse options. mouseDragEnabled lets a drag pan the image. While a tool takes the mouse
 * to draw area boxes, apply() detaches the active viewer's own mouse handlers and turns drag
 * panning off; restore() turns it back on as it was (the caller re-attaches the handlers).
 */
public class ViewerOptions {

	public static boolean mouseDragEnabled = true;
	private static boolean savedMouseDragEnabled = true;

	public static void apply() {
		Component viewer = activeViewer();
		if (viewer != null) {
			viewer.removeMouseListener((MouseListener) viewer);
			viewer.removeMouseMotionListener((MouseMotionListener) viewer);
			viewer.removeMouseWheelListener((MouseWheelListener) viewer);
		}
		savedMouseDragEnabled = mouseDragEnabled;
		mouseDragEnabled = false;
	}

	public static void restore() {
		mouseDragEnabled = savedMouseDragEnabled;
	}

	static Component activeViewer() {
		if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
			return AstroPixelProcessor.imageViewerDetached ? ThreadPools.glViewer : ThreadPools.fallbackViewer;
		}
		return ThreadPools.cpuViewer;
	}
}
