package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Renders an image array into the active viewer: the CPU viewer, or the OpenGL viewer embedded
 * (GlFallbackImageViewer) or in its own window (GlImageViewer). The display adjustment is applied
 * to a copy of the image on the worker thread; the viewer gets it on the event thread, after
 * which args and file name the shown array and finished is set. The worker listens to its own
 * progress and mirrors it on the progress bar.
 */
public class CalibrationState extends SwingWorker<BufferedImage, Object> implements PropertyChangeListener {

	/** The array and file shown last; a viewer switch renders them again. */
	public static Object[] args;
	public static File file;
	/** Set once the requested image is shown; the tools clear it before they show an image. */
	public static volatile boolean finished;
	public static boolean reducedImageShown;
	// display adjustment (ControlPanel): the estimator, the slider suppression flags, the window
	// exponents of the self-recentring sliders (1 = full range) and the auto estimate's values
	public static StretchEstimator estimator;
	public static boolean brightnessSuppressed, contrastSuppressed, baSuppressed;
	public static int brightnessExponent = 1, contrastExponent = 1, baExponent = 1;
	public static double baValue, brightnessValue, cropValue = 0.0005;
	public static int sliderValue;

	/** The tools call it with false as a run starts, so finished reports only the image they show next. */
	public static void setBusy(boolean shown) {
		finished = shown;
	}

	/** Renders the shown array again with the current display adjustment. */
	static void refresh(boolean resetView) {
		// while a render is still in flight its array is the newest one, so that one is rendered again
		Object[] shown = (ThreadPools.calibrationTask != null && !ThreadPools.calibrationTask.isDone()) ? ThreadPools.calibrationTask.data : args;
		if (shown != null) {
			ImageViewer.display(shown, resetView);
		}
	}

	public volatile boolean started;
	private final Object[] data;
	private final boolean resetView;
	private final File source;
	private final boolean restoreScroll;

	/**
	 * resetView fits the image to the view; restoreScroll puts the scroll bars back at the
	 * ratios saved in ThreadPools.
	 */
	public CalibrationState(Object[] data, boolean resetView, File source, boolean restoreScroll) {
		this.data = data;
		this.resetView = resetView;
		this.source = source;
		this.restoreScroll = restoreScroll;
	}

	@Override
	protected BufferedImage doInBackground() {
		started = true;
		setProgress(10);
		BufferedImage rendered = (BufferedImage) data[1];
		if (estimator != null) {
			rendered = estimator.apply(rendered);
		}
		setProgress(90);
		return rendered;
	}

	@Override
	protected void done() {
		BufferedImage rendered;
		try {
			rendered = get();
		} catch (InterruptedException | CancellationException e) {
			return;
		} catch (ExecutionException e) {
			ErrorLogger.log(e, "CalibrationState");
			return;
		}
		if (resetView) {
			ThreadPools.zoomScale = 1.0;
		}
		if (restoreScroll) {
			ThreadPools.restoreScrollPending = true;
		}
		int type = (data[2] instanceof Integer) ? (Integer) data[2] : 0;
		String name = (source != null) ? source.getName() : "";
		String description = (data[24] instanceof String) ? (String) data[24] : "";
		if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
			if (AstroPixelProcessor.imageViewerDetached) {
				ThreadPools.glViewer.show(rendered, type, name, 0, description);
			} else {
				ThreadPools.fallbackViewer.show(rendered, type, name, 0, description);
			}
		} else {
			ThreadPools.cpuViewer.show(rendered, type, name, 0, description);
		}
		args = data;
		// the star colour charts of the shown array, if any, go beside the task panel
		ProcessingFlags.chartComponents = data;
		ChartLayoutListener.scheduleRelayout();
		file = source;
		setProgress(100);
		finished = true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("progress".equals(event.getPropertyName()) && AstroPixelProcessor.progressBar != null) {
			AstroPixelProcessor.progressBar.setValue((Integer) event.getNewValue());
		}
	}
}
