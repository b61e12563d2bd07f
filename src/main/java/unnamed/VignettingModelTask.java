/*
 * Fits a radial vignetting model to background levels measured in the user's area boxes and shows
 * either the corrected frame or the model itself. doInBackground either measures the boxes with
 * LocationScaleEstimateWorker and passes centres and levels to fit, or reuses the panel's stored
 * result. correct then divides the bands of the frame by the model when the toggle asks for the
 * corrected view. fit and correct share terms and illumination, so the radius is normalized the
 * same way in both, and done logs per-band statistics, scores the boxes by residual and re-enables
 * the buttons the constructor disabled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Background run for the remove vignetting task, written like LightPollutionWorker: it fits a new
 * vignetting model or reuses the panel's, then shows the corrected image or the model. Model
 * number n fits, per band, the box backgrounds as c0 + c1 r^2 + ... + cn r^2n, r being the
 * distance from the image centre scaled to 1 at the corners. get() gives the model array: slot 1
 * the illumination c(r) / c(0) scaled to 80 % of the range (also the artificial flat), 5 the
 * centre background c0, 12 the RMS of the box residuals, 13 {model type}, 14 the residuals
 * [band][box], 15 the coefficients [band][term].
 */
class VignettingModelTask extends SwingWorker {

	/**
	 * The frame array, whose slot 1 holds its BufferedImage; done drops the reference.
	 */
	private Object[] data;
	/**
	 * Number of r² terms beyond the constant, also used to pick the name at
	 * VignettingModels.names[modelNum - 1], so it starts at 1.
	 */
	private int modelNum;
	/**
	 * True fits a new model from the boxes, false reuses panel.result.
	 */
	private boolean calculateModel;
	final TaskPanel panel;

	/** The panel's controls are disabled here and enabled again in done(). */
	VignettingModelTask(TaskPanel tp, Object[] data, int modelNum, boolean calculateModel) {
		super();
		this.panel = tp;
		this.data = data;
		this.modelNum = modelNum;
		this.calculateModel = calculateModel;
		// locationScaleExecutor stays null until ensureStarted creates it, so this must run before
		// the submit in doInBackground.
		ThreadPools.ensureStarted();
		this.panel.showModelToggle.setEnabled(false);
		this.panel.showModelToggle.setForeground(Color.LIGHT_GRAY);
		this.panel.undoButton.setEnabled(false);
		this.panel.okButton.setEnabled(false);
		this.panel.undoButton.setForeground(Color.LIGHT_GRAY);
		this.panel.removeYellowButton.setEnabled(false);
		this.panel.removeYellowButton.setForeground(Color.LIGHT_GRAY);
		this.panel.removeRedButton.setEnabled(false);
		this.panel.removeRedButton.setForeground(Color.LIGHT_GRAY);
	}

	@Override
	protected Object doInBackground() throws Exception {
		setProgress(Math.min(1, 100));
		Object[] result;
		if (calculateModel) {
			TaskPanel.progressDialog = new ProgressDialog("Please wait, calculating vignetting model...", AstroPixelProcessor.mainWindow);
			// Measures the background in each of the panel's boxes with the estimator at index 1.
			LocationScaleEstimateWorker estimate = new LocationScaleEstimateWorker(data, null,
					AstroPixelProcessor.estimatorLabels[1], AstroPixelProcessor.estimatorOptions[1], true, -1, -1, -1, true, 0,
					panel.getBoxCoordinates(), false);
			ThreadPools.locationScaleExecutor.submit(estimate);
			// Blocks until the measurement finishes; slot 0 holds the box centres [box][x, y] and
			// slot 1 the levels [band][box].
			Object[] samples = (Object[]) estimate.get();
			setProgress(Math.min(20, 100));
			result = fit((BufferedImage) data[1], (int[][]) samples[0], (double[][]) samples[1], modelNum);
		} else {
			TaskPanel.progressDialog = new ProgressDialog("Please wait, using current vignetting model...", AstroPixelProcessor.mainWindow);
			// Reuses the model from an earlier run without refitting.
			result = panel.result;
		}
		setProgress(Math.min(50, 100));

		Object[] shown;
		// With the toggle selected the corrected frame is shown; correct works in place, so it
		// runs on what ChannelSelector.select returns rather than on data.
		if (panel.showModelToggle.isSelected()) {
			shown = ChannelSelector.select(data, false);
			correct(result, shown);
		} else {
			// Otherwise the model array itself is displayed, under its own name and image type
			// label.
			result[2] = 0;
			result[16] = new File("current vignetting model");
			result[24] = AstroPixelProcessor.imageTypeLabels[5];
			shown = result;
		}
		setProgress(Math.min(75, 100));
		// The flag is cleared before the show, and the loop polls until it is set again, mapping
		// the calibration task's progress 0..100 onto 75..99, e.g. 50 gives 87.
		CalibrationState.finished = false;
		ImageViewer.show(shown);
		while (!CalibrationState.finished) {
			Thread.sleep(1L);
			setProgress(Math.min((int) (75.0D + ThreadPools.calibrationTask.getProgress() / 100.0D * 24.0D), 100));
		}
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.tabbedPane.setSelectedIndex(1));
		setProgress(Math.min(100, 100));
		return result;
	}

	/** Fits model number modelNum to the box centres and backgrounds [band][box]. */
	static Object[] fit(BufferedImage image, int[][] centres, double[][] location, int modelNum) {
		int width = image.getWidth();
		int height = image.getHeight();
		int bands = location.length;
		double[][] coefficients = new double[bands][];
		double[] centre = new double[bands];
		double[] rms = new double[bands];
		double[][] residuals = new double[bands][centres.length];
		for (int b = 0; b < bands; b++) {
			// One design row per box, holding the powers of r² at its centre.
			double[][] design = new double[centres.length][];
			for (int i = 0; i < centres.length; i++) {
				design[i] = terms(centres[i][0], centres[i][1], width, height, modelNum);
			}
			coefficients[b] = LeastSquares.solve(design, location[b]);
			double sumSquares = 0;
			for (int i = 0; i < centres.length; i++) {
				residuals[b][i] = location[b][i] - LeastSquares.dot(design[i], coefficients[b]);
				sumSquares += residuals[b][i] * residuals[b][i];
			}
			// RMS is the root of the mean squared residual over all boxes.
			rms[b] = Math.sqrt(sumSquares / centres.length);
			// At the centre r is 0, so c0 is the fitted central background.
			centre[b] = coefficients[b][0];
		}
		// The flat takes the image's size and layout, and every band is overwritten below.
		BufferedImage flat = ImageUtils.copy(image, false);
		WritableRaster raster = flat.getRaster();
		double[] row = new double[width];
		for (int b = 0; b < bands; b++) {
			double max = ImageUtils.maxValue(flat, b);
			// The centre illumination is 1, so the centre lands at 80 % of the band's max, leaving
			// room for brighter model values up to max, e.g. max 65535 and illumination 0.7 give
			// round(36699.6) = 36700.
			double scale = 0.8 * max;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					row[x] = Math.max(0, Math.min(max, Math.round(scale * illumination(coefficients[b], x, y, width, height))));
				}
				raster.setSamples(0, y, width, 1, b, row);
			}
		}
		Object[] model = new Object[50];
		model[1] = flat;
		model[5] = centre;
		model[12] = rms;
		model[13] = new String[] { "vignetting " + VignettingModels.names[modelNum - 1] };
		model[14] = residuals;
		model[15] = coefficients;
		model[16] = new File("vignetting model");
		return model;
	}

	/** Divides every band of the image array by the model's illumination, in place. */
	static void correct(Object[] model, Object[] image) {
		double[][] coefficients = (double[][]) model[15];
		BufferedImage target = (BufferedImage) image[1];
		WritableRaster raster = target.getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();
		double[] row = new double[width];
		for (int b = 0; b < raster.getNumBands(); b++) {
			double max = ImageUtils.maxValue(target, b);
			for (int y = 0; y < height; y++) {
				raster.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					// E.g. a sample of 1000 where the illumination is 0.8 becomes 1250, while
					// non-positive illumination leaves the sample as it is; results are clamped to
					// 0..max.
					double light = illumination(coefficients[b], x, y, width, height);
					row[x] = Math.max(0, Math.min(max, Math.round(light > 0 ? row[x] / light : row[x])));
				}
				raster.setSamples(0, y, width, 1, b, row);
			}
		}
	}

	/** The fitted background at (x, y) relative to the centre's. */
	private static double illumination(double[] coefficients, int x, int y, int width, int height) {
		// The coefficient count minus one gives n back, so the terms match the fit, and dividing
		// by c0 makes the centre 1.
		return LeastSquares.dot(terms(x, y, width, height, coefficients.length - 1), coefficients) / coefficients[0];
	}

	/** 1, r^2, r^4, ... up to r^2n. */
	private static double[] terms(double x, double y, int width, int height, int n) {
		double dx = x - width / 2.0;
		double dy = y - height / 2.0;
		// r² is scaled by the squared half-diagonal, so corners give 1 and the centre 0, e.g. 1000
		// x 800 at (250, 400) gives 62500 / 410000 ≈ 0.15.
		double r2 = (dx * dx + dy * dy) / ((width / 2.0) * (width / 2.0) + (height / 2.0) * (height / 2.0));
		double[] t = new double[n + 1];
		t[0] = 1;
		for (int k = 1; k <= n; k++) {
			// Each term is the previous one times r², so n = 2 gives 1, r², r⁴.
			t[k] = t[k - 1] * r2;
		}
		return t;
	}

	/**
	 * Runs on the event thread: logs the model and per-band statistics, scores the boxes as
	 * LightPollutionWorker does and turns the controls back on.
	 */
	@Override
	public void done() {
		try {
			Object[] result = (Object[]) get();
			double[] background = (double[]) result[5];
			double[] dispersionData = (double[]) result[12];
			TaskPanel.resultArea.append("model type: " + ((String[]) result[13])[0] + System.lineSeparator());
			for (int i = 0; i < dispersionData.length; i++) {
				// RMS/bg is the relative spread in percent, e.g. bg 1000 and RMS 5 give 0.5 %.
				TaskPanel.resultArea.append("ch = " + (i + 1) + " bg = " + ValueFormatter.format(background[i], 9) + " RMS "
						+ ValueFormatter.format(dispersionData[i], 9) + " RMS/bg = "
						+ ValueFormatter.format(dispersionData[i] / background[i] * 100.0D, 9) + " %" + System.lineSeparator());
			}
			// Scores are set only for a freshly fitted model, whose residuals are indexed by box.
			if (this.calculateModel) {
				double[][] residuals = (double[][]) result[14];
				for (int i = 0; i < ThreadPools.areaBoxes.size(); i++) {
					// Slot 8 holds the box score, reset so the maximum over bands starts from 0.
					ThreadPools.areaBoxes.get(i)[8] = 0.0D;
				}
				for (int ch = 0; ch < residuals.length; ch++) {
					// Mean of the sigma-clipped residuals; the deviation is then taken around it
					// over all residuals.
					double mean = ImageStatistics.mean(SigmaClipper.clip(AstroPixelProcessor.sigmaClipModes[1], residuals[ch], 3, 2.0D, 2.0D, false), false);
					double deviation = ImageStatistics.standardDeviation(residuals[ch], mean, false);
					for (int i = 0; i < residuals[ch].length; i++) {
						double[] box = ThreadPools.areaBoxes.get(i);
						// Residual i is scored against areaBoxes entry i, so the boxes must be in
						// the order their residuals were fitted, and each box keeps its largest
						// offset over the bands.
						double offset = Math.abs((residuals[ch][i] - mean) / deviation);
						if (offset > box[8]) {
							box[8] = offset;
						}
					}
				}
			}
		} catch (InterruptedException ie) {
		} catch (ExecutionException ee) {
			ErrorLogger.log(ee, "CreateVignettModelAndShowResultTask");
		} catch (CancellationException ce) {
		}
		// Runs after an ExecutionException or a cancellation as well, so the dialog does not stay
		// open.
		if (TaskPanel.progressDialog != null) {
			TaskPanel.progressDialog.close();
			TaskPanel.progressDialog = null;
		}
		// Redraws the viewer chosen the same way ViewerOptions.activeViewer picks it.
		if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
			if (!AstroPixelProcessor.imageViewerDetached) {
				ThreadPools.fallbackViewer.display();
			} else {
				ThreadPools.glViewer.display();
			}
		} else {
			ThreadPools.cpuViewer.repaint();
		}
		this.panel.showModelToggle.setEnabled(true);
		// The label names the view the toggle switches to next, matching ModelTypeItemListener.
		if (this.panel.showModelToggle.isSelected()) {
			this.panel.showModelToggle.setText("SHOW MODEL");
			this.panel.showModelToggle.setForeground(Color.WHITE);
			this.panel.showModelToggle.setBackground(new Color(25, 100, 25));
		} else {
			this.panel.showModelToggle.setText("SHOW CORRECTED IMAGE");
			this.panel.showModelToggle.setForeground(new Color(25, 100, 25));
			this.panel.showModelToggle.setBackground(Color.WHITE);
		}
		this.panel.undoButton.setEnabled(true);
		this.panel.okButton.setEnabled(true);
		this.panel.undoButton.setForeground(Color.BLACK);
		this.panel.removeYellowButton.setEnabled(true);
		this.panel.removeYellowButton.setForeground(Color.BLACK);
		this.panel.removeRedButton.setEnabled(true);
		this.panel.removeRedButton.setForeground(Color.BLACK);
		// Releases the frame array once the run is finished.
		this.data = null;
		// Restores the info text the panel saved, when there is one.
		if (this.panel.savedInfoText != null) {
			this.panel.infoArea.setText(this.panel.savedInfoText);
			this.panel.infoArea.setForeground(this.panel.savedForeground);
		}
		TaskPanel.scrollResultToBottom();
	}

}
