/*
 * Runs a raw frame through a short processing sequence on a background thread. RawConverter opens
 * and reads the file, and the header metadata, image size, CFA pattern and background values are
 * copied into slots of the shared results array. Optional black-level subtraction and light-frame
 * calibration then run as sub-tasks on pools from ThreadPools, after which a preview is filtered
 * and rendered, the background is optionally normalized or neutralized, the CFA image is built and
 * the output is written. Progress climbs from 1 to 100, and each failure that is caught is logged
 * with a step tag and turned into cancel(true), so the next cancel check returns null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import com.dalrivio.rawConversion.RawConverter;

final class BasicPipelineWorker extends ImageViewer
{
	public BasicPipelineWorker(File inputFile, double gain, double offset, double maxValue, boolean autoStretch,
							   String profile, String cfaPattern, boolean preBadPixel, boolean preColorCorrection,
							   boolean postBadPixel, File darkFile, String darkProfile, boolean darkSubtraction,
							   File biasFile, String biasProfile, boolean biasSubtraction, File flatFile,
							   String flatProfile, boolean flatDivision, File flatDarkFile, String flatDarkProfile,
							   boolean flatDarkSubtraction, Object[][][] badPixelMap, int address,
							   Object[] alignmentOptions, String debayerAlgorithm, String flatCorrectionAlgorithm,
							   boolean stretch, boolean bayerDrizzle, boolean debugMode, double offsetX, double offsetY,
							   String alignPurity, boolean interSave, String alignReference, String resamplePurity,
							   String notes, String ref, boolean overwrite, double gazeAmplitude,
							   String outputDirectory, boolean gazeShift, double[] backgroundExtractionOptions,
							   boolean flatPost, double[][] flatCorrectionPattern, double[][] backgroundOptions,
							   boolean DFP, double lowSignalThreshold, boolean ls, double cfaHeaderAddress)
	{
		super(inputFile, gain, offset, maxValue, autoStretch, profile, cfaPattern, preBadPixel, preColorCorrection,
			  postBadPixel, darkFile, darkProfile, darkSubtraction, biasFile, biasProfile, biasSubtraction, flatFile,
			  flatProfile, flatDivision, flatDarkFile, flatDarkProfile, flatDarkSubtraction, badPixelMap, address,
			  alignmentOptions, debayerAlgorithm, flatCorrectionAlgorithm, stretch, bayerDrizzle, debugMode, offsetX,
			  offsetY, alignPurity, interSave, alignReference, resamplePurity, notes, ref, overwrite, gazeAmplitude,
			  outputDirectory, gazeShift, backgroundExtractionOptions, flatPost, flatCorrectionPattern,
			  backgroundOptions, DFP, lowSignalThreshold, ls, cfaHeaderAddress);
	}

	/**
	 * Background entry point that delegates to runPipeline, so it yields either the filled results
	 * array or null after a cancel.
	 */
	@Override
	public Object doInBackground() {
		return runPipeline();
	}

	@Override
	public Object[] runPipeline()
	{
		if (isCancelled()) {
			return null;
		}

		setProgress(1);
		RawConverter rc = new RawConverter();

		// A failed open does not return here; it logs, cancels, and the check that follows returns
		// null before any later call touches rc.
		try { rc.open(inputFile); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("OpenRawFile")); cancel(true); }

		if (isCancelled()) {
			return null;
		}

		setProgress(5);

		// The header lands in results[0], and a read failure uses the same log-and-cancel pattern
		// as the open.
		try { results[0] = rc.readHeader(); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("ReadHeader")); cancel(true); }

		if (isCancelled()) {
			return null;
		}

		setProgress(5);

		// prepare runs before the getters that fill results[17] through results[22]; results[17]
		// and results[18] are later cast to Double for the calibrator, so those values must be
		// Doubles.
		rc.prepare();

		results[17] = rc.getExposure();
		results[18] = rc.getTemperature();
		results[19] = rc.getFilter();
		results[20] = rc.getDate();
		results[21] = rc.getObject();
		results[22] = rc.getSensorInfo();

		if (isCancelled()) {
			return null;
		}

		setProgress(13);

		results[3] = rc.getImageSize();

		if (isCancelled()) {
			return null;
		}

		setProgress(15);

		results[2] = rc.getCfaPattern();

		if (isCancelled()) {
			return null;
		}

		setProgress(17);

		rc.stripMetadata();

		if (isCancelled()) {
			return null;
		}

		setProgress(18);

		// Calibration is switched off here, and clearing the local variable leaves the background
		// array reachable only through results[4].
		rc.setCalibration(false);
		double[] backgroundValues = rc.getBackgroundValues();
		results[4] = backgroundValues;
		backgroundValues = null;

		if (isCancelled()) {
			return null;
		}

		setProgress(20);

		try { rc.setCosmeticMap(cosmeticMap); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("SetCosmeticMap")); cancel(true); }

		if (isCancelled()) {
			return null;
		}

		setProgress(50);

		// A count of zero skips the subtraction entirely; otherwise the CFA data is corrected on
		// ioPool and the raster it returns replaces rc's raster.
		int blackLevel = rc.getBlackLevelCount();

		if (blackLevel != 0)
		{
			BlackLevelSubtractor blackLevelSubtractor =
				new BlackLevelSubtractor(rc.getCfaData(), blackLevel);

			ThreadPools.ioPool.submit(blackLevelSubtractor);

			// Polls every millisecond instead of blocking on get, so a cancel of this worker is
			// noticed quickly and passed on to the sub-task; an interrupt of the sleep is
			// swallowed and polling continues.
			while (!blackLevelSubtractor.isDone())
			{
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ }
				if (isCancelled())
				{
					blackLevelSubtractor.cancel(true);
					blackLevelSubtractor = null;
					return null;
				}
			}

			WritableRaster raster = null;

			// Every failure of get, including the sub-task's own cancellation, becomes
			// cancel(true), so the check below returns before setRaster could receive a null
			// raster.
			try { raster = (WritableRaster)blackLevelSubtractor.get(); }

			catch (InterruptedException ie)
			{ cancel(true); }

			catch (ExecutionException ee)
			{
				ErrorLogger.log(ee,
					new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			}

			catch (java.util.concurrent.CancellationException ce)
			{ cancel(true); }

			blackLevelSubtractor = null;

			if (isCancelled())
			{
				return null;
			}
			rc.setRaster(raster);

			raster = null;
		}

		if (isCancelled())
		{
			return null;
		}

		setProgress(60);

		// Stores 2^16 - 1 = 65535.0, the largest 16-bit sample value, boxed as a Double.
		results[23] = Math.pow(2.0, 16.0) - 1.0;

		// The non-short-circuit | evaluates every flag, and any single true flag is enough to run
		// calibration.
		if (useDark |
			useBias |
			useFlat |
			useFlatDark |
			cosmeticEnabled |
			defectEnabled |
			rawEnabled)
		{
			// The render, filter and preview are produced before the calibrator is built because
			// it receives the results array and reads these slots from it.
			results[15] = rc.renderImage(filterName, false);
			rc.applyCfaFilter();
			results[1] = rc.getPreview();

			LightFrameCalibrator lightFrameCalibrator =
			new LightFrameCalibrator(results, this.darkLevel,
			biasLevel, flatLevel, flatDarkLevel, lightLevel,
			lightTime, lightFilter, demosaicMode, storeLight,
			cfaData, filterName,
			(Double)results[18], (Double)results[17], lightDark,
			cosmeticEnabled, lightBias, defectEnabled, lightFlat,
			rawEnabled, lightFlatDark, 1.0);

			// The final constructor argument is fixed at 1.0 here, whereas the full pipeline
			// passes the measured background value.
			ThreadPools.lightPool.submit(lightFrameCalibrator);

			while (!lightFrameCalibrator.isDone())
			{
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ }
				if (isCancelled())
				{
					lightFrameCalibrator.cancel(true);
					lightFrameCalibrator = null;
					return null;
				}
			}

			try
			{
				// get is called only to surface failures; the calibration result is copied into
				// results[42] only when storeLight is set.
				lightFrameCalibrator.get();
				if (storeLight)
				{
					results[42] = lightFrameCalibrator.getResult();
				}
			}

			catch (InterruptedException ie)
			{ cancel(true); }

			catch (ExecutionException ee)
			{
				ErrorLogger.log(ee,
					new String("LightFrameCalibration"));
				cancel(true);
			}

			catch (java.util.concurrent.CancellationException ce)
			{ cancel(true); }

			lightFrameCalibrator = null;

			// After a successful calibration, results[1] is handed back to rc through setPreview
			// before the filter and render steps below.
			if (isCancelled())
			{
				return null;
			} rc.setPreview((BufferedImage)results[1]);
		}

		if (isCancelled())
		{
			return null;
		}

		setProgress(75);

		// These steps run on every path, so when calibration ran, the filter is applied and the
		// image rendered a second time.
		rc.applyCfaFilter();

		if (isCancelled())
		{
			return null;
		}

		setProgress(77);

		results[15] = rc.renderImage(filterName, false);

		if (isCancelled())
		{
			return null;
		}

		setProgress(79);

		results[1] = rc.getPreview();

		if (isCancelled())
		{
			return null;
		}
		setProgress(80);

		// Stack options take precedence. With them the normalizer runs and receives the neutralize
		// flag; without them, neutralization runs on its own only when neutralize is set.
		if (stackOptions != null)
		{
			ImageNormalizerWorker imageNormalizer =
			new ImageNormalizerWorker(results,
			(Boolean)stackOptions[3], (Object[][])stackOptions[0],
			targetName, normalizeMode, neutralize, false, null, null, 0, 0, 0.0);

			ThreadPools.normalizePool.submit(imageNormalizer);

			// Here an interrupt of the sleep cancels the normalizer and returns null at once.
			// Sub-task progress p maps to 80 + 0.05p truncated to int, e.g. p = 60 gives 83, so
			// this stage spans 80 to 85.
			while (!imageNormalizer.isDone())
			{
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ imageNormalizer.cancel(true);
				imageNormalizer = null;
				return null; }

				setProgress((int)(80 + (0.05 * imageNormalizer.getProgress())));
			}

			// The normalizer returns a results array that replaces the field, so every later write
			// goes into the returned array.
			try { results = (Object[])imageNormalizer.get(); }

			catch (InterruptedException ie)
			{ cancel(true); }

			catch (ExecutionException ee)
			{
				ErrorLogger.log(ee,
					new String("ImageNormalizer"));
				cancel(true);
			}

			catch (java.util.concurrent.CancellationException ce)
			{ cancel(true); }

			imageNormalizer = null;

			if (isCancelled())
			{
				return null;
			}
		}
		else if (neutralize &
			(stackOptions == null))
		{
			BackgroundNeutralizerWorker backgroundNeutralizerWorker =
			new BackgroundNeutralizerWorker(results);

			ThreadPools.neutralizePool.submit(backgroundNeutralizerWorker);

			while (!backgroundNeutralizerWorker.isDone())
			{
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ }
				if (isCancelled())
				{
					backgroundNeutralizerWorker.cancel(true);
					backgroundNeutralizerWorker = null;
					return null;
				}

				// Scaling by 0.08 lets this stage span 80 to 88; for example, p = 50 gives 84.
				setProgress((int)(80 + (0.08 *
				backgroundNeutralizerWorker.getProgress())));
			}

			try { results = (Object[])backgroundNeutralizerWorker.get(); }

			catch (InterruptedException ie)
			{ cancel(true); }

			catch (ExecutionException ee)
			{
				ErrorLogger.log(ee,
					new String("BackgroundNeutralizerWorker"));
				cancel(true);
			}

			catch (java.util.concurrent.CancellationException ce)
			{ cancel(true); }

			backgroundNeutralizerWorker = null;

			if (isCancelled())
			{
				return null;
			}
		}

		if (isCancelled())
		{
			return null;
		}
		setProgress(88);

		// Always runs on the preview in results[1], and its output replaces that slot. Progress
		// spans 88 to 95, since p = 100 gives 88 + 7.
		CfaImageCreator cfaImageCreator =

		new CfaImageCreator((BufferedImage)results[1]);

		ThreadPools.cfaPool.submit(cfaImageCreator);

		while (!cfaImageCreator.isDone())
		{
			try { Thread.sleep(1); } catch (InterruptedException ie)
			{ cfaImageCreator.cancel(true);
			cfaImageCreator = null;
			return null; }

			setProgress((int)(88 + (0.07 * cfaImageCreator.getProgress())));
		}

		try { results[1] = cfaImageCreator.get(); }

		catch (InterruptedException ie)
		{ cancel(true); }

		catch (ExecutionException ee)
		{
			ErrorLogger.log(ee,
				new String("CFAImageCreator"));
			cancel(true);
		}

		catch (java.util.concurrent.CancellationException ce)
		{ cancel(true); }

		cfaImageCreator = null;

		if (isCancelled())
		{
			return null;
		}
		setProgress(95);

		// A write failure returns null directly instead of relying on a later cancel check.
		try { rc.write(); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("WriteOutput")); cancel(true); return null; }

		// The input file is stored in results[16] only after a successful write, so any returned
		// array carries it.
		results[16] = inputFile;
		setProgress(100);
		return results;
	}
}
