package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Applies a star colour calibration to every pixel: out = matrix * in + levels * sky, where sky
 * is the mean calibrated background level (given in sample units; the image average without
 * background values). Values
 * are clipped to the sample range. get() returns a copy of the array with the calibrated image in
 * slot 1.
 */
class ImageConverterWorker extends SwingWorker<Object[], Void> {

	private final Object[] data;
	private final double[][] matrix;
	private final double[] levels;
	private final double[] backgroundProfiles;
	private final double imageAverage;

	ImageConverterWorker(Object[] data, double[][] matrix, double[] levels, double[] backgroundProfiles,
			double imageAverage) {
		this.data = data;
		this.matrix = matrix;
		this.levels = levels;
		this.backgroundProfiles = backgroundProfiles;
		this.imageAverage = imageAverage;
	}

	@Override
	protected Object[] doInBackground() {
		BufferedImage source = (BufferedImage) data[1];
		Raster in = source.getRaster();
		WritableRaster out = in.createCompatibleWritableRaster();
		double scale = 1.0 / ImageUtils.maxValue(source, 0);
		double sky = imageAverage;
		if (backgroundProfiles != null) {
			sky = scale * (backgroundProfiles[0] + backgroundProfiles[1] + backgroundProfiles[2]) / 3;
		}
		int width = in.getWidth(), height = in.getHeight(), bands = in.getNumBands();
		int colours = Math.min(3, bands);
		double[] row = null;
		double[] result = new double[width * bands];
		for (int y = 0; y < height && !isCancelled(); y++) {
			row = in.getPixels(0, y, width, 1, row);
			for (int x = 0; x < width; x++) {
				int p = x * bands;
				for (int c = 0; c < bands; c++) {
					if (c >= colours) {
						result[p + c] = row[p + c];
						continue;
					}
					double v = levels[c] * sky;
					for (int k = 0; k < colours; k++) {
						v += matrix[c][k] * row[p + k] * scale;
					}
					v = Math.max(0, Math.min(1, v)) / scale;
					result[p + c] = Math.round(v);
				}
			}
			out.setPixels(0, y, width, 1, result);
			setProgress((int) (100L * (y + 1) / height));
		}
		Object[] calibrated = data.clone();
		calibrated[1] = new BufferedImage(source.getColorModel(), out, source.isAlphaPremultiplied(), null);
		return calibrated;
	}
}
