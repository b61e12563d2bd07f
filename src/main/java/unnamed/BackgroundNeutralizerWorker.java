package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Neutralises the background of an image array in place: every band is shifted so that its
 * background lands on the lowest of the bands' backgrounds, which makes the background grey.
 * The backgrounds are given, or measured as each band's median. get() returns the array with the
 * new background of every band in slot 28.
 */
class BackgroundNeutralizerWorker extends SwingWorker {

	private Object[] data;
	private double[] background;

	BackgroundNeutralizerWorker(Object[] data) {
		this(data, null);
	}

	BackgroundNeutralizerWorker(Object[] data, double[] background) {
		super();
		this.data = data;
		this.background = background;
	}

	@Override
	protected Object doInBackground() {
		BufferedImage image = (BufferedImage) data[1];
		WritableRaster raster = image.getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();
		int bands = raster.getNumBands();
		if (background == null) {
			// The median is taken over a grid of at most about 250000 pixels.
			int step = (int) Math.max(1, Math.sqrt((double) width * height / 250000.0));
			background = new double[bands];
			for (int b = 0; b < bands; b++) {
				double[] grid = new double[((width + step - 1) / step) * ((height + step - 1) / step)];
				int n = 0;
				for (int y = 0; y < height; y += step) {
					for (int x = 0; x < width; x += step) {
						grid[n++] = raster.getSampleDouble(x, y, b);
					}
				}
				background[b] = ImageStatistics.median(grid);
			}
		}
		double target = Double.MAX_VALUE;
		for (int b = 0; b < bands; b++) {
			target = Math.min(target, background[b]);
		}
		double[] pixels = new double[width];
		for (int b = 0; b < bands; b++) {
			double max = ImageUtils.maxValue(image, b);
			double shift = target - background[b];
			for (int y = 0; y < height; y++) {
				if (isCancelled()) {
					return null;
				}
				raster.getSamples(0, y, width, 1, b, pixels);
				for (int x = 0; x < width; x++) {
					pixels[x] = Math.max(0, Math.min(max, Math.round(pixels[x] + shift)));
				}
				raster.setSamples(0, y, width, 1, b, pixels);
				setProgress(Math.min((int) (100.0 * (b * height + y + 1) / (bands * (double) height)), 100));
			}
		}
		double[] neutral = new double[bands];
		Arrays.fill(neutral, target);
		data[28] = neutral;
		return data;
	}

}
