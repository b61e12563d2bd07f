/*
 * Runs a raw frame through the full processing sequence on a background thread. As in the basic
 * pipeline, RawConverter opens the file, the header metadata goes into the shared results array,
 * and optional black-level subtraction and light-frame calibration run on pools. Beyond that, this
 * sequence registers dark, bias, flat and flat-dark frames with rc, normalizes the CFA pixels,
 * demosaics and stretches the raster, and picks colour channels by filter name. Each pooled raster
 * stage hands back a raster that rc takes with setRaster before the next stage reads rc.getRaster,
 * so the stage order matters. After the output is written, the frame can be aligned and resampled,
 * and a cancel at any check returns null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.RawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

final class FullPipelineWorker extends ImageViewer
{
	public FullPipelineWorker(File inputFile, double gain, double offset, double maxValue, boolean autoStretch,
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

		// results[2] holds 1 until getCfaPattern overwrites it further down.
		results[2] = 1;

		setProgress(1);
		RawConverter rc = new RawConverter();

		// A failed open logs and cancels, and the check right after returns null before rc is used
		// again.
		try { rc.open(inputFile); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("OpenRawFile")); cancel(true); }

		if (isCancelled()) {
			return null;
		}

		setProgress(5);

		// The header lands in results[0]; a read failure is handled the same way as the open.
		try { results[0] = rc.readHeader(); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("ReadHeader")); cancel(true); }

		if (isCancelled()) {
			return null;
		}

		setProgress(10);

		// prepare runs before the getters that fill results[17] through results[22]; the
		// calibrator later casts results[17] and results[18] to Double.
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

		setProgress(20);

		// Unlike the basic pipeline, the four calibration files are registered and calibration is
		// switched on before the background values are read.
		rc.setCalibrationFrames(darkFile, biasFile, flatFile, flatDarkFile);

		if (isCancelled()) {
			return null;
		}

		setProgress(23);

		rc.setCalibration(true);
		// The local array is kept rather than cleared because backgroundValues[0] feeds both the
		// calibrator and the CFA normalizer; an empty array would make those reads throw
		// ArrayIndexOutOfBoundsException.
		double[] backgroundValues = rc.getBackgroundValues();
		results[4] = backgroundValues;

		if (isCancelled()) {
			return null;
		}

		setProgress(25);

		try { rc.setCosmeticMap(cosmeticMap); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("SetCosmeticMap")); cancel(true); }

		if (isCancelled()) {
			return null;
		}
		setProgress(43);

		// A count of zero skips the subtraction; otherwise the corrected raster from ioPool
		// replaces rc's raster, which is what the normalizer later reads.
		int blackLevel = rc.getBlackLevelCount();

		if (blackLevel != 0)
		{
			BlackLevelSubtractor blackLevelSubtractor =
				new BlackLevelSubtractor(rc.getCfaData(), blackLevel);

			ThreadPools.ioPool.submit(blackLevelSubtractor);

			// Polls every millisecond so a cancel of this worker reaches the sub-task quickly; an
			// interrupt of the sleep is swallowed and polling continues.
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

			// Every failure of get becomes cancel(true), so the check below returns before
			// setRaster could be given a null raster.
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

		setProgress(45);

		// Stores 2^16 - 1 = 65535.0, the largest 16-bit sample value, as a Double.
		results[23] = Math.pow(2.0, 16.0) - 1.0;

		// The non-short-circuit | evaluates every flag, and any one of them enables calibration.
		if (useDark |
			useBias |
			useFlat |
			useFlatDark |
			cosmeticEnabled |
			defectEnabled |
			rawEnabled)
		{
			results[15] = rc.renderImage(filterName, false);
			rc.applyCfaFilter();
			results[1] = rc.getPreview();

			// The calibrator receives the results array plus backgroundValues[0] as its last
			// argument, where the basic pipeline passes 1.0.
			LightFrameCalibrator lightFrameCalibrator =
			new LightFrameCalibrator(results, this.darkLevel,
			biasLevel, flatLevel, flatDarkLevel, lightLevel,
			lightTime, lightFilter, demosaicMode, storeLight,
			cfaData, filterName,
			(Double)results[18], (Double)results[17], lightDark,
			cosmeticEnabled, lightBias, defectEnabled, lightFlat,
			rawEnabled, lightFlatDark, backgroundValues[0]);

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
				// get is called only to surface failures; results[42] is filled only when
				// storeLight is set.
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

			// On success, results[1] goes back to rc through setPreview before normalization
			// starts.
			if (isCancelled())
			{
				return null;
			} rc.setPreview((BufferedImage)results[1]);
		}

		if (isCancelled())
		{
			return null;
		}

		setProgress(52);

		// Set when dark or bias use is on, and passed to the normalizer.
		boolean darkOrBias = false;

		if (useDark |
			useBias)
		darkOrBias = true;

		// Reads rc's current raster, which is the one left by black-level subtraction and
		// calibration. results[49] is cast to Double and unboxed, so it must hold a non-null
		// Double by this point or the call throws.
		CfaNormalizer cfaNormalizer =

		new CfaNormalizer(rc.getCfaData(), rc.getRaster(),
		false, rc.getWhitePoint(), flatDarkFile, darkOrBias,
		rc.getCfaChannels(), (Double)results[49], backgroundValues[0]);

		ThreadPools.ioPool.submit(cfaNormalizer);

		while (!cfaNormalizer.isDone())
		{
			try { Thread.sleep(1); } catch (InterruptedException ie)
			{ }
			if (isCancelled())
			{
				cfaNormalizer.cancel(true);
				cfaNormalizer = null;
				return null;
			}
		}

		WritableRaster raster = null;

		// Any failure here cancels the worker, so rc.setRaster below is reached only with the
		// normalizer's raster.
		try { raster = (WritableRaster)cfaNormalizer.get(); }

		catch (InterruptedException ie)
		{ cancel(true); }

		catch (ExecutionException ee)
		{
			ErrorLogger.log(ee,
				new String("NormalizeCFAPixels"));
			cancel(true);
		}

		catch (java.util.concurrent.CancellationException ce)
		{ cancel(true); }

		cfaNormalizer = null;

		if (isCancelled())
		{
			return null;
		}

		rc.setRaster(raster);

		raster = null;

		// the pixels are normalized now, so the background scale becomes 1
		backgroundValues[0] = 1;
		// Writing the array back into results[4] makes later readers see the scale 1 instead of
		// the measured value.
		results[4] = backgroundValues;
		backgroundValues = null;

		if (isCancelled())
		{
			return null;
		}

		setProgress(56);

		// Demosaics the normalized raster taken from rc, with the three boolean options fixed to
		// false.
		DemosaicWorker demosaicWorker =
		new DemosaicWorker(rc.getCfaData(), filterName,
		rc.getRaster(), false, false, false);

		ThreadPools.ioPool.submit(demosaicWorker);

		while (!demosaicWorker.isDone())
		{
			try { Thread.sleep(1); } catch (InterruptedException ie)
			{ }
			if (isCancelled())
			{
				demosaicWorker.cancel(true);
				demosaicWorker = null;
				return null;
			}
		}

		raster = null;

		// A failure cancels the worker, and the check below then returns before rc receives a null
		// raster.
		try { raster = (WritableRaster)demosaicWorker.get(); }

		catch (InterruptedException ie)
		{ cancel(true); }

		catch (ExecutionException ee)
		{
			ErrorLogger.log(ee,
				new String("DemosaicRaster"));
			cancel(true);
		}

		catch (java.util.concurrent.CancellationException ce)
		{ cancel(true); }

		demosaicWorker = null;

		if (isCancelled())
		{
			return null;
		}

		// The demosaiced raster is in rc before stretch, filter and render run.
		rc.setRaster(raster);

		raster = null;

		setProgress(61);

		rc.stretch();

		if (isCancelled())
		{
			return null;
		}

		setProgress(63);

		rc.applyCfaFilter();

		if (isCancelled())
		{
			return null;
		}

		setProgress(65);

		// Passes true here, whereas the render before demosaicing in the calibration branch passes
		// false.
		results[15] = rc.renderImage(filterName, true);

		if (isCancelled())
		{
			return null;
		}

		setProgress(67);

		results[1] = rc.getPreview();

		if (isCancelled())
		{
			return null;
		}

		setProgress(68);

		// Chooses channels by filter name, and each select call returns a replacement results
		// array: matches call select with 0, with 2, with 1 and 2, or with no index, and any other
		// name leaves results untouched. For example, "Hydrogen Beta Bayer Drizzle" takes the
		// second branch and calls select(results, 2).
		if (filterName.equals(AstroPixelProcessor.filterModes[5]) |
			filterName.equals(AstroPixelProcessor.filterModes[7]) |
			filterName.equals(AstroPixelProcessor.filterModes[9]) |
			filterName.equals(AstroPixelProcessor.filterModes[12])|
			filterName.equals(
				"H-alpha SulfurII NitrogenII Bayer Drizzle") |
			filterName.equals(
				"Ha-OIII Extract H-alpha Bayer Drizzle"))
		{
			results = ChannelSelector.select(results, 0);
		}
		else
		if (filterName.equals(AstroPixelProcessor.filterModes[6]) |
			filterName.equals("Hydrogen Beta Bayer Drizzle"))
		{
			results = ChannelSelector.select(results, 2);
		}
		else
		if (filterName.equals(AstroPixelProcessor.filterModes[8]) |
			filterName.equals(AstroPixelProcessor.filterModes[13]) |
			filterName.equals("Oxygen III Bayer Drizzle") |
			filterName.equals(
				"Ha-OIII Extract OxygenIII Bayer Drizzle"))
			results = ChannelSelector.select(results, 1, 2);
		else
		if (filterName.equals(AstroPixelProcessor.filterModes[11]) |
			filterName.equals("Ha-OIII Mono Bayer Drizzle"))
		{
			results = ChannelSelector.select(results);
		}

		if (isCancelled())
		{
			return null;
		}

		setProgress(70);

		// The CFA image is built only for filterModes[0] with skipCfa off; its output replaces
		// results[1], and progress spans 70 to 72.
		if (filterName.equals(AstroPixelProcessor.filterModes[0]) &
			!skipCfa)
		{
			CfaImageCreator cfaImageCreator =

			new CfaImageCreator((BufferedImage)results[1]);

			ThreadPools.cfaPool.submit(cfaImageCreator);

			while (!cfaImageCreator.isDone())
			{
				// Here an interrupt of the sleep cancels the sub-task and returns null at once,
				// without calling cancel on this worker.
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ cfaImageCreator.cancel(true);
				cfaImageCreator = null;
				return null; }

				setProgress((int)(70 + (0.02 *
				cfaImageCreator.getProgress())));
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
		}

		if (isCancelled())
		{
			return null;
		}
		setProgress(72);

		// Stack options take precedence over neutralize; either path returns a replacement results
		// array, and progress spans 72 to 74, e.g. p = 50 gives 73.
		if (stackOptions != null)
		{
			ImageNormalizerWorker imageNormalizer =
			new ImageNormalizerWorker(results,
			(Boolean)stackOptions[3], (Object[][])stackOptions[0],
			targetName, normalizeMode, neutralize, false, null, null, 0, 0, 0.0);

			ThreadPools.normalizePool.submit(imageNormalizer);

			while (!imageNormalizer.isDone())
			{
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ imageNormalizer.cancel(true);
				imageNormalizer = null;
				return null; }

				setProgress((int)(72 + (0.02 * imageNormalizer.getProgress())));
			}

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

				setProgress((int)(72 + (0.02 *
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
		setProgress(74);

		// rc.write runs before alignment and sees none of its results; a write failure returns
		// null directly.
		try { rc.write(); } catch (IOException ioe) { ErrorLogger.log(ioe, new String("WriteOutput")); cancel(true); return null; }

		// Alignment runs only when it is requested and a reference is set, and its returned array
		// replaces results. Progress starts at 75 and spans 75 to 99, e.g. p = 50 gives 87.
		if (alignAndResample && alignReference != null)
		{
			AlignAndResampleWorker alignAndResampleWorker =
			new AlignAndResampleWorker(results, alignReference, targetName,
			alignModel, resampleMethod, drizzleEnabled, dropletSize, autoCrop,
			skipCfa, scaleFactor, useRotation, rotationAngle, useMirror,
			mirrorAxis, kernelSize, false, -1, outputFolder, saveAligned);

			ThreadPools.alignPool.submit(alignAndResampleWorker);

			while (!alignAndResampleWorker.isDone())
			{
				// An interrupt of the sleep cancels alignment and returns null immediately.
				try { Thread.sleep(1); } catch (InterruptedException ie)
				{ alignAndResampleWorker.cancel(true);
				alignAndResampleWorker = null;
				return null; }

				setProgress((int)(75 + (0.24 *
				alignAndResampleWorker.getProgress())));
			}

			try { results = (Object[])alignAndResampleWorker.get(); }

			catch (InterruptedException ie)
			{ cancel(true); }

			catch (ExecutionException ee)
			{
				ErrorLogger.log(ee,
					new String("AlignAndResampler"));
				cancel(true);
			}

			catch (java.util.concurrent.CancellationException ce)
			{ cancel(true); }

			alignAndResampleWorker = null;

			if (isCancelled())
			{
				return null;
			}
		}

		// The input file is stored in results[16] last, so it is present in whichever array,
		// aligned or not, is returned.
		results[16] = inputFile;
		setProgress(100);

		return results;
	}
}
