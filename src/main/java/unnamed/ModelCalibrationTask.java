package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Subtracts a background model from an image array in place, keeping each band's mean level: a
 * pixel becomes pixel - model + mean model value (model slot 5), clamped to the band's range.
 */
class ModelCalibrationTask extends SwingWorker {

	private Object[] model;
	private Object[] image;

	ModelCalibrationTask(Object[] model, Object[] image) {
		super();
		this.model = model;
		this.image = image;
	}

	@Override
	protected Object doInBackground() {
		BufferedImage target = (BufferedImage) image[1];
		WritableRaster raster = target.getRaster();
		Raster modelRaster = ((BufferedImage) model[1]).getRaster();
		double[] level = (double[]) model[5];
		int width = raster.getWidth();
		int height = raster.getHeight();
		double[] pixels = new double[width];
		double[] modelRow = new double[width];
		for (int b = 0; b < raster.getNumBands(); b++) {
			double max = ImageUtils.maxValue(target, b);
			for (int y = 0; y < height; y++) {
				if (isCancelled()) {
					return null;
				}
				raster.getSamples(0, y, width, 1, b, pixels);
				modelRaster.getSamples(0, y, width, 1, b, modelRow);
				for (int x = 0; x < width; x++) {
					pixels[x] = Math.max(0, Math.min(max, Math.round(pixels[x] - modelRow[x] + level[b])));
				}
				raster.setSamples(0, y, width, 1, b, pixels);
			}
			setProgress(Math.min((int) (100.0 * (b + 1) / raster.getNumBands()), 100));
		}
		return image;
	}

}
