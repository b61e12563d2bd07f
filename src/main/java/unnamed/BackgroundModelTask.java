package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.swing.SwingWorker;

/**
 * Fits a smooth background (light pollution) model to the box samples of each band: a polynomial
 * surface in x and y by least squares. The flexibility (1 to 16) sets the highest degree, 1 for
 * 1 to 4, 2 for 5 to 8, 3 for 9 to 12 and 4 above; the degree is lowered until the boxes leave at
 * least two degrees of freedom. get() gives the model as an image array: slot 1 the model image,
 * 5 the mean model value per band, 12 the RMS of the box residuals per band, 13 {model type},
 * 14 the residuals [band][box], 16 its name.
 */
class BackgroundModelTask extends SwingWorker {

	private BufferedImage image;
	private double[][][] samples;
	private int flexibility;

	/**
	 * image receives the model and must match the frame's size and bands; samples[band][box] is
	 * {x, y, background}. The two flags select nothing this program uses; its caller passes false
	 * and true.
	 */
	BackgroundModelTask(BufferedImage image, double[][][] samples, boolean first, boolean second, int flexibility) {
		super();
		this.image = image;
		this.samples = samples;
		this.flexibility = flexibility;
	}

	@Override
	protected Object doInBackground() {
		int width = image.getWidth();
		int height = image.getHeight();
		int bands = samples.length;
		int boxes = samples[0].length;
		int degree = Math.min(4, 1 + (flexibility - 1) / 4);
		while (degree > 0 && ((degree + 1) * (degree + 2)) / 2 > boxes - 2) {
			degree--;
		}
		double[] background = new double[bands];
		double[] rms = new double[bands];
		double[][] residuals = new double[bands][boxes];
		WritableRaster raster = image.getRaster();
		double[] row = new double[width];
		for (int b = 0; b < bands; b++) {
			double[][] design = new double[boxes][];
			double[] values = new double[boxes];
			for (int i = 0; i < boxes; i++) {
				design[i] = terms(samples[b][i][0], samples[b][i][1], width, height, degree);
				values[i] = samples[b][i][2];
			}
			double[] coefficients = LeastSquares.solve(design, values);
			double sumSquares = 0;
			for (int i = 0; i < boxes; i++) {
				residuals[b][i] = values[i] - LeastSquares.dot(design[i], coefficients);
				sumSquares += residuals[b][i] * residuals[b][i];
			}
			rms[b] = Math.sqrt(sumSquares / boxes);
			double max = ImageUtils.maxValue(image, b);
			double sum = 0;
			for (int y = 0; y < height; y++) {
				if (isCancelled()) {
					return null;
				}
				for (int x = 0; x < width; x++) {
					double model = LeastSquares.dot(terms(x, y, width, height, degree), coefficients);
					sum += model;
					row[x] = Math.max(0, Math.min(max, model));
				}
				raster.setSamples(0, y, width, 1, b, row);
				setProgress(Math.min((int) (100.0 * (b * height + y + 1) / (bands * (double) height)), 100));
			}
			background[b] = sum / ((double) width * height);
		}
		Object[] model = new Object[50];
		model[1] = image;
		model[5] = background;
		model[12] = rms;
		model[13] = new String[] { "polynomial surface of degree " + degree };
		model[14] = residuals;
		model[16] = new File("light pollution model");
		return model;
	}

	/** The polynomial terms x^i y^j, i + j <= degree, in coordinates scaled to -1..1. */
	static double[] terms(double x, double y, int width, int height, int degree) {
		double u = 2.0 * x / width - 1.0;
		double v = 2.0 * y / height - 1.0;
		double[] t = new double[((degree + 1) * (degree + 2)) / 2];
		int k = 0;
		for (int d = 0; d <= degree; d++) {
			for (int j = 0; j <= d; j++) {
				t[k++] = Math.pow(u, d - j) * Math.pow(v, j);
			}
		}
		return t;
	}

}
