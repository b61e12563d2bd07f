package unnamed;

import java.io.File;

/**
 * Shows an image array (slot 1 the BufferedImage, slot 16 its File) in the active viewer through
 * a CalibrationState worker, which sets CalibrationState.finished once the image is shown.
 * open() shows a new image fitted to the view; show() keeps the zoom and scroll position.
 */
public class ImageViewer {

	public static void show(Object[] data) {
		display(data, false);
	}

	public static void open(Object[] data) {
		display(data, true);
	}

	static void display(Object[] data, boolean resetView) {
		File file = (data[16] instanceof File) ? (File) data[16] : null;
		// only the newest request is shown
		if ((ThreadPools.calibrationTask != null) && !ThreadPools.calibrationTask.isDone()) {
			ThreadPools.calibrationTask.cancel(true);
			ThreadPools.calibrationTask.removePropertyChangeListener(ThreadPools.calibrationTask);
		}
		ThreadPools.calibrationTask = new CalibrationState(data, resetView, file, false);
		ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
		ThreadPools.executor.submit(ThreadPools.calibrationTask);
	}
}
