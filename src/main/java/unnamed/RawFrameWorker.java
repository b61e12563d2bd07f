/*
 * Turns one raw frame into a processed RGB result on a background worker, filling an Object array
 * of results slot by slot while progress climbs from 1 to 100. processFrame drives a raw converter
 * through loading, metadata, alignment and master loading. It then hands black-level subtraction,
 * light calibration, CFA normalization and demosaicing to executor tasks and waits on each by
 * polling. Cancellation is checked between steps, and a caught failure logs, cancels the worker
 * and leads to a null return. The mode name chooses the finishing steps and the final remap before
 * output is written.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.RawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

final class RawFrameWorker extends ModelApplier {
	
	/**
	 * Every setting goes straight to ModelApplier; fields read later, such as inputFile,
	 * referenceFile, masterFile, the apply flags and the calibration masters, come from that
	 * superclass.
	 */
	public RawFrameWorker(File inputFile, double offsetX, double offsetY, double rotationAngle, boolean alignEnabled, String alignMode, String referenceFilePath, boolean applyBias, boolean applyDark, boolean applyFlat, File darkMasterFile, String darkMasterFilePath, boolean darkMasterExists, File biasMasterFile, String biasMasterFilePath, boolean biasMasterExists, File flatMasterFile, String flatMasterFilePath, boolean flatMasterExists, File masterFile, String masterFilePath, boolean masterFileExists, Object[][][] motionList, int subtractionValue, Object[] inputRow, String processingMode, String stackMode, boolean debayer, boolean detectStars, boolean reject, double scaleFactor, double saturation, String outputFilePath, boolean quadrilateral, String contrast, String debayerFFT, String kernelSize, String sigmaValue, String colorSpace, boolean colorize, double gainFactor, String interpolationMode, boolean processingSelector, double[] colorBalance, boolean keepAspect, double[][] rotationMatrix, double[][] transformMatrix, boolean channelBalance, double gainAdjust, boolean vignetteSelected, double vignette, boolean measureStars, double flux) {
		super(inputFile, offsetX, offsetY, rotationAngle, alignEnabled, alignMode, referenceFilePath, applyBias, applyDark, applyFlat, darkMasterFile, darkMasterFilePath, darkMasterExists, biasMasterFile, biasMasterFilePath, biasMasterExists, flatMasterFile, flatMasterFilePath, flatMasterExists, masterFile, masterFilePath, masterFileExists, motionList, subtractionValue, inputRow, processingMode, stackMode, debayer, detectStars, reject, scaleFactor, saturation, outputFilePath, quadrilateral, contrast, debayerFFT, kernelSize, sigmaValue, colorSpace, colorize, gainFactor, interpolationMode, processingSelector, colorBalance, keepAspect, rotationMatrix, transformMatrix, channelBalance, gainAdjust, vignetteSelected, vignette, measureStars, flux);
	}

	/**
	 * Returns the filled results array, or null once the worker is cancelled; an IOException, a
	 * failed subtask or an interrupted get first logs where needed and calls cancel(true), so the
	 * next isCancelled check turns it into null.
	 */
	@Override
	public Object[] processFrame() {
		
		if (isCancelled()) { return null; }
		
		double[] multipliers = null;
		// Slot 2 holds this placeholder until getFrameType overwrites it.
		results[2] = 1;
		setProgress(1);
		RawConverter frameLoader = new RawConverter();
		// A load failure cancels the worker, and the check on the next line returns null, so
		// nothing below runs on an unloaded file.
		try { frameLoader.load(inputFile); } catch (IOException ex) { ErrorLogger.log(ex, new String("LoadRawFile")); cancel(true); }
		if (isCancelled()) { return null; }
		setProgress(5);
		try { results[0] = frameLoader.readImage(); } catch (IOException ex) { ErrorLogger.log(ex, new String("ReadImage")); cancel(true); }
		if (isCancelled()) { return null; }
		setProgress(10);
		// Metadata fills slots 17 to 22; slots 17 and 18 are later cast back to Double for the
		// calibrator.
		frameLoader.readMetadata();
		results[17] = frameLoader.getExposure();
		results[18] = frameLoader.getTemperature();
		results[19] = frameLoader.getIso();
		results[20] = frameLoader.getFilterName();
		results[21] = frameLoader.getGain();
		results[22] = frameLoader.getOffset();
		if (isCancelled()) { return null; }
		setProgress(13);
		results[3] = frameLoader.getBayerPattern();
		if (isCancelled()) { return null; }
		setProgress(15);
		results[2] = frameLoader.getFrameType();
		if (isCancelled()) { return null; }
		setProgress(17);
		frameLoader.prepareRaw();
		if (isCancelled()) { return null; }
		setProgress(20);
		frameLoader.alignTo(referenceFile, offsetX, offsetY, alignEnabled);
		if (isCancelled()) { return null; }
		setProgress(23);
		frameLoader.setEnabled(true);
		// The same array object goes into slot 4, so later changes to multipliers show through
		// results[4].
		multipliers = frameLoader.getCoefficients();
		results[4] = multipliers;
		if (isCancelled()) { return null; }
		setProgress(25);
		try { frameLoader.loadMasterFile(masterFile); } catch (IOException ex) { ErrorLogger.log(ex, new String("LoadMasterFile")); cancel(true); }
		if (isCancelled()) { return null; }
		setProgress(45);
		// This local shadows the subtractionValue field: the converter's value drives this pass,
		// while the calibrator below gets this.subtractionValue, which comes from the constructor;
		// zero skips the pass.
		int subtractionValue = frameLoader.getSubtractionValue();
		if (subtractionValue != 0) {
			BlackLevelSubtractor blackLevelSubtractor = new BlackLevelSubtractor(frameLoader.getRawData(), subtractionValue);
			// The subtask runs on the shared executor while this thread polls every millisecond,
			// so cancelling this worker also cancels the subtask and returns null without waiting
			// for it.
			ProcessingContext.executor.submit(blackLevelSubtractor);
			while (!blackLevelSubtractor.isDone()) {
				// An interrupt during the pause is ignored; only this worker's cancelled state
				// ends the wait early.
				try { Thread.sleep(1L); } catch (InterruptedException ex) { }
				if (isCancelled()) {
					blackLevelSubtractor.cancel(true);
					blackLevelSubtractor = null;
					return null;
				}
			}
			WritableRaster analyzedImage = null;
			// get() does not block here because isDone was true; an ExecutionException is logged
			// under the step name, and each of the three failures cancels the worker.
			try { analyzedImage = (WritableRaster) blackLevelSubtractor.get(); } catch (InterruptedException ex) {
			cancel(true); } catch (ExecutionException ex) {
				ErrorLogger.log(ex, new String("SubtractBlackFromCFAPixels"));
				cancel(true); } catch (CancellationException ex) {
					cancel(true); }
			blackLevelSubtractor = null;
			if (isCancelled()) { return null; }
			frameLoader.setRaster(analyzedImage);
			analyzedImage = null;
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(50);
		// Slot 23 holds 2^16 - 1 = 65535 and is already in place when the results array is passed
		// to the calibrator.
		results[23] = Math.pow(2.0, 16.0) - 1.0;
		// Calibration runs only if at least one of the seven correction flags is set.
		if (applyDark | applyBias | applyFlat | applyCosmetic | applyPedestal | applyVignette | applyStretch) {
			// A first stack with false as its second argument and a stretched RGB image go into
			// slots 15 and 1 before the results array is handed to the calibrator.
			results[15] = frameLoader.stack(processingMode, false);
			frameLoader.stretch();
			results[1] = frameLoader.getRgbImage();
			// Temperature from slot 18 is passed before exposure from slot 17, and the first
			// coefficient goes last.
			LightFrameCalibrator lightFrameCalibrator = new LightFrameCalibrator(results, this.subtractionValue, darkMaster, biasMaster, flatMaster, hotPixelMap, coldPixelMap, darkRatio, scaleFactor, keepResult, stackMode, processingMode, (Double)results[18], (Double)results[17], colorSpace, applyPedestal, vignetteStrength, applyVignette, stretchFactor, applyStretch, saturation, multipliers[0]);
			ProcessingContext.lightExecutor.submit(lightFrameCalibrator);
			while (!lightFrameCalibrator.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ex) {
				}
				if (isCancelled()) {
					lightFrameCalibrator.cancel(true);
					lightFrameCalibrator = null;
					return null;
				}
			}
			try {
				lightFrameCalibrator.get();
				// The calibrator's own result is kept in slot 42 only when keepResult is set.
				if (keepResult) {
					results[42] = lightFrameCalibrator.getResult();
				}
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				ErrorLogger.log(ex, new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException ex) {
				cancel(true);
			}
			lightFrameCalibrator = null;

			if (isCancelled()) {
				return null;
			}
			// Whatever image slot 1 holds after calibration is pushed back into the converter for
			// the remaining steps.
			frameLoader.setRgbImage((BufferedImage)results[1]);
		}
		if (!isCancelled()) { setProgress(70); } else {
			return null; }
		NormalizeCFAPixels normalizeCFAPixels = new NormalizeCFAPixels(frameLoader.getRawData(), frameLoader.getDimensions(), false, frameLoader.getBlackPoint(), alignEnabled, true, frameLoader.getWhitePoint(), (Double)results[49], multipliers[0]);
		ProcessingContext.executor.submit(normalizeCFAPixels);
		while (!normalizeCFAPixels.isDone()) {
			try { Thread.sleep(1L); } catch (InterruptedException ex) { }
			if (isCancelled()) {
				normalizeCFAPixels.cancel(true);
				normalizeCFAPixels = null;
				return null;
			}
		}
		WritableRaster analyzedImage = null;
		try { analyzedImage = (WritableRaster) normalizeCFAPixels.get(); } catch (InterruptedException ex) {
		cancel(true); } catch (ExecutionException ex) {
			ErrorLogger.log(ex, new String("NormalizeCFAPixels"));
			cancel(true); } catch (CancellationException ex) {
				cancel(true); }
		normalizeCFAPixels = null;
		if (isCancelled()) { return null; }
		frameLoader.setRaster(analyzedImage);
		analyzedImage = null;
		
		// Once normalization has taken the first coefficient, it is reset to 1.0, so the
		// coefficients returned in slot 4 carry 1.0 there.
		multipliers[0] = 1.0;
		results[4] = multipliers;
		multipliers = null;
		if (isCancelled()) {
			return null;
		}
		setProgress(73);
		// Demosaicing reads the raw data after setRaster has stored the normalized raster, so it
		// must follow that call.
		DemosaicWorker demosaicWorker = new DemosaicWorker(frameLoader.getRawData(), processingMode, frameLoader.getDimensions(), false, false, false);
		ProcessingContext.executor.submit(demosaicWorker);
		while (!demosaicWorker.isDone()) {
			try { Thread.sleep(1L); } catch (InterruptedException ex) { }
			if (isCancelled()) {
				demosaicWorker.cancel(true);
				demosaicWorker = null;
				return null;
			}
		}
		analyzedImage = null;
		try { analyzedImage = (WritableRaster) demosaicWorker.get(); } catch (InterruptedException ex) {
		cancel(true); } catch (ExecutionException ex) {
			ErrorLogger.log(ex, new String("DemosaicRaster"));
			cancel(true); } catch (CancellationException ex) {
				cancel(true); }
		demosaicWorker = null;
		if (isCancelled()) { return null; }
		frameLoader.setRaster(analyzedImage);
		analyzedImage = null;
		if (isCancelled()) { return null; }
		setProgress(80);
		frameLoader.balanceColors();
		// Modes 0 to 4 and 10 get sharpen, then denoise, at progress 81 and 85; any other mode is
		// stretched instead at progress 84.
		if (processingMode.equals(AstroPixelProcessor.modeNames[0])) {
			if (isCancelled()) { return null; }
			setProgress(81);
			frameLoader.sharpen();
			if (isCancelled()) { return null; }
			setProgress(85);
			frameLoader.denoise();
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[1])) {
			if (isCancelled()) { return null; }
			setProgress(81);
			frameLoader.sharpen();
			if (isCancelled()) { return null; }
			setProgress(85);
			frameLoader.denoise();
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[2])) {
			if (isCancelled()) { return null; }
			setProgress(81);
			frameLoader.sharpen();
			if (isCancelled()) { return null; }
			setProgress(85);
			frameLoader.denoise();
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[3])) {
			if (isCancelled()) { return null; }
			setProgress(81);
			frameLoader.sharpen();
			if (isCancelled()) { return null; }
			setProgress(85);
			frameLoader.denoise();
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[4])) {
			if (isCancelled()) { return null; }
			setProgress(81);
			frameLoader.sharpen();
			if (isCancelled()) { return null; }
			setProgress(85);
			frameLoader.denoise();
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[10])) {
			if (isCancelled()) { return null; }
			setProgress(81);
			frameLoader.sharpen();
			if (isCancelled()) { return null; }
			setProgress(85);
			frameLoader.denoise();
		} else {
			if (isCancelled()) { return null; }
			setProgress(84);
			frameLoader.stretch();
		}
		if (isCancelled()) { return null; }
		setProgress(88);
		frameLoader.convertToRgb();
		if (isCancelled()) { return null; }
		setProgress(93);
		// The second stack call passes true and replaces any slot 15 value left by the calibration
		// pass.
		results[15] = frameLoader.stack(processingMode, true);
		if (isCancelled()) { return null; }
		setProgress(95);
		results[1] = frameLoader.getRgbImage();
		// The mode picks the remap: argument 0 for modes 5, 7, 9 and 12 and two named drizzle
		// modes, 2 for mode 6 and hydrogen-beta drizzle, 1 and 2 for modes 8 and 13 and two oxygen
		// drizzle modes, and no argument for mode 11 and mono drizzle; any other mode leaves
		// results unchanged.
		if (processingMode.equals(AstroPixelProcessor.modeNames[5]) | 
				processingMode.equals(AstroPixelProcessor.modeNames[7]) |
				processingMode.equals(AstroPixelProcessor.modeNames[9]) |
				processingMode.equals(AstroPixelProcessor.modeNames[12]) |
				processingMode.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") |
				processingMode.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) {
			results = ModelUtils.remap(results, 0);
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[6]) |
				processingMode.equals("Hydrogen Beta Bayer Drizzle")) {
			results = ModelUtils.remap(results, 2);
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[8]) |
				processingMode.equals(AstroPixelProcessor.modeNames[13]) |
				processingMode.equals("Oxygen III Bayer Drizzle") |
				processingMode.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
			results = ModelUtils.remap(results, 1, 2);
		} else if (processingMode.equals(AstroPixelProcessor.modeNames[11]) |
				processingMode.equals("Ha-OIII Mono Bayer Drizzle")) {
			results = ModelUtils.remap(results);
		}
		
		// A write failure logs, cancels and returns null at once instead of waiting for a later
		// cancellation check.
		try { frameLoader.writeOutput(); } catch (IOException ex) { ErrorLogger.log(ex, new String("WriteOutput")); cancel(true); return null; }
		frameLoader = null;
		// Slot 16 records the source file only after a successful write, just before progress
		// reaches 100.
		results[16] = inputFile;
		setProgress(100);
		
		return results;
	}
	
	/**
	 * The background entry point just runs processFrame, so its null or results array is the
	 * worker's outcome.
	 */
	@Override
	public Object doInBackground() {
		return processFrame();
	}
	
}
