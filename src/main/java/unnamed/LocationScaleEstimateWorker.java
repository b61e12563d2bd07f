package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Measures the background location and scale of each band inside the area select boxes. The
 * estimator ("mean" or "median") gives the location; with the option "sigma clipping" the samples
 * are first kappa-sigma clipped around it; the scale is the standard deviation about the location.
 * Per box, get() and getResult() give {int[][] box centres {x, y}, double[][] location[band][box],
 * double[][] scale[band][box]}; pooled over all boxes, get() gives {location[band], scale[band]}.
 */
class LocationScaleEstimateWorker extends SwingWorker {

	private Object[] data;
	private String estimator;
	private String option;
	private boolean perBox;
	private int[][] boxes;
	private Object[] result;

	/**
	 * boxes rows are {minX, maxX, minY, maxY} in image pixels. The mask and the int and boolean
	 * arguments after perBox select nothing this program uses; its callers pass null, -1, -1, -1,
	 * true, 0 and false.
	 */
	LocationScaleEstimateWorker(Object[] data, Object mask, String estimator, String option, boolean perBox, int first,
			int second, int third, boolean fourth, int fifth, int[][] boxes, boolean sixth) {
		super();
		this.data = data;
		this.estimator = estimator;
		this.option = option;
		this.perBox = perBox;
		this.boxes = boxes;
	}

	public Object[] getResult() {
		return result;
	}

	@Override
	protected Object doInBackground() {
		Raster raster = ((BufferedImage) data[1]).getRaster();
		int bands = raster.getNumBands();
		int[][] centres = new int[boxes.length][2];
		double[][] location = new double[bands][boxes.length];
		double[][] scale = new double[bands][boxes.length];
		double[][] pooled = new double[bands][];
		for (int b = 0; b < bands; b++) {
			pooled[b] = new double[0];
		}
		for (int i = 0; i < boxes.length; i++) {
			if (isCancelled()) {
				return null;
			}
			int x1 = Math.max(0, boxes[i][0]);
			int x2 = Math.min(raster.getWidth() - 1, Math.max(x1, boxes[i][1]));
			int y1 = Math.max(0, boxes[i][2]);
			int y2 = Math.min(raster.getHeight() - 1, Math.max(y1, boxes[i][3]));
			centres[i][0] = (x1 + x2) / 2;
			centres[i][1] = (y1 + y2) / 2;
			for (int b = 0; b < bands; b++) {
				double[] samples = raster.getSamples(x1, y1, x2 - x1 + 1, y2 - y1 + 1, b, (double[]) null);
				if (perBox) {
					double[] estimate = estimate(samples);
					location[b][i] = estimate[0];
					scale[b][i] = estimate[1];
				} else {
					double[] joined = new double[pooled[b].length + samples.length];
					System.arraycopy(pooled[b], 0, joined, 0, pooled[b].length);
					System.arraycopy(samples, 0, joined, pooled[b].length, samples.length);
					pooled[b] = joined;
				}
			}
			setProgress(Math.min((int) (100.0 * (i + 1) / boxes.length), 100));
		}
		if (perBox) {
			result = new Object[] { centres, location, scale };
			return result;
		}
		double[][] estimates = new double[2][bands];
		for (int b = 0; b < bands; b++) {
			double[] estimate = estimate(pooled[b]);
			estimates[0][b] = estimate[0];
			estimates[1][b] = estimate[1];
		}
		return estimates;
	}

	private double[] estimate(double[] samples) {
		if ("sigma clipping".equals(option)) {
			samples = SigmaClipper.clip(estimator, samples, 5, 3.0, 3.0, false);
		}
		double location = "median".equals(estimator) ? ImageStatistics.median(samples) : ImageStatistics.mean(samples, false);
		return new double[] { location, ImageStatistics.standardDeviation(samples, location, false) };
	}

}
