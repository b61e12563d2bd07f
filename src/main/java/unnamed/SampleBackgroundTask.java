package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

/**
 * Samples the background location and dispersion of every band in each area select box. get()
 * gives {int[][] box centres, double[][] location[band][box], double[][] dispersion[band][box]}.
 */
class SampleBackgroundTask extends SwingWorker {

	final TaskPanel panel;
	private Object[] data;

	/** sampleMode is kept for the sampling tasks' callers; the estimate is the same for every mode. */
	SampleBackgroundTask(TaskPanel tp, Object[] data, int sampleMode) {
		super();
		this.panel = tp;
		this.data = data;
	}

	@Override
	protected Object doInBackground() throws Exception {
		LocationScaleEstimateWorker estimate = new LocationScaleEstimateWorker(data, null,
				AstroPixelProcessor.estimatorLabels[1], AstroPixelProcessor.estimatorOptions[1], true, -1, -1, -1, true, 0,
				panel.getBoxCoordinates(), false);
		estimate.run();
		estimate.get();
		setProgress(Math.min(100, 100));
		return estimate.getResult();
	}

}
