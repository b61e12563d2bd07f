/*
 * Loads a JPEG into the inherited results array, runs the optional calibration, normalization or
 * background-neutralization stages on it, and returns the filled array, or null when cancelled or
 * when the pixels cannot be read. processImage first stores metadata from ImageMetadataReader and
 * reads the pixels with ImageIO. Multi-band or non-Bayer images then go straight to calibration
 * and normalization. A single-band Bayer image is first expanded to three bands, calibrated and
 * normalized, and then rebuilt as a CFA image by CfaImageCreator. Each heavy stage runs on a
 * ThreadPools executor and is polled every millisecond, while the stages read and replace fixed
 * slots of the shared results array, so the order in which slots are filled matters.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

/**
 * Keeps no fields of its own; it works only on state inherited from ImageViewer, such as results,
 * isBayer, bayerPattern, the calibrate flags and normalizationData.
 */
public class JpegImageProcessor extends ImageViewer
{
	
	/**
	 * Passes every argument unchanged to the ImageViewer constructor and adds no state of its own.
	 */
	public JpegImageProcessor(File inputFile, 
							  double omegaV,
		double blackPoint, 
		double whitePoint, 
		boolean autoStretch,
		String outputName,
		String outputFormat,
		boolean keepMetadata,
		boolean useMedian,
		boolean useSigma,
		File darkFile,
		String darkName,
		boolean darkOption,
		File flatFile,
		String flatName,
		boolean flatOption,
		File biasFile,
		String biasName,
		boolean biasOption,
		File offsetFile,
		String offsetName,
		boolean offsetOption,
		Object[][][] registeredFileData,
		int lastTab,
		Object[] registeredFileInformationArray,
		String mosaicBundleOption,
		String normalizationMethod,
		boolean stackLights,
		boolean cosmeticOption,
		boolean debayerOption,
		double redMultiplier,
		double blueMultiplier,
		String stackingMethod,
		boolean keepPreRegLights,
		String mosaicOutputName,
		String outputPath,
		String log,
		String calibrationPath, String lightProfileName,
		boolean performRegistration,
		double xformScalar,
		String transformationMethod,
		boolean unDistort,
		double[] sigmaHigh,
		boolean perChannelSigma,
		double[][]unDistortImatrix,
		double[][]unDistortDmatrix,
		  boolean unDistortOption,
		  double unDistortGtreshold,
		  boolean unDistortTreshold,
		  double strengthSigma,
		  boolean strengthSigmaOption,
		  double outputScalar)
	{
		super(inputFile, omegaV, blackPoint, whitePoint, autoStretch, outputName, outputFormat, keepMetadata, 
			  useMedian, useSigma, darkFile, darkName, darkOption, flatFile, flatName, flatOption, biasFile, biasName, 
			  biasOption, offsetFile, offsetName, offsetOption, registeredFileData, lastTab, registeredFileInformationArray, 
			  mosaicBundleOption, normalizationMethod, stackLights, cosmeticOption, debayerOption, 
			  redMultiplier, blueMultiplier, stackingMethod, keepPreRegLights, mosaicOutputName, outputPath, log, 
			  calibrationPath, lightProfileName, performRegistration, xformScalar, transformationMethod, unDistort, 
			  sigmaHigh, perChannelSigma, unDistortImatrix, unDistortDmatrix, unDistortOption, unDistortGtreshold, 
			  unDistortTreshold, strengthSigma, strengthSigmaOption, outputScalar); 
		
	}
	
	
	/**
	 * Progress rises through fixed milestones: 5 after start-up, 70 or 74 before normalization, 89
	 * or 98 near the end, and 100 on success.
	 */
	@Override 
	public Object[] processImage(){ 
		// cancellation points after heavy operations
		setProgress(5); 
		if (isCancelled()) return null; 
		// reading rasters and metadata //
		ImageMetadataReader imageMetadataReader = new ImageMetadataReader(); 
		// Metadata is read before the pixels because the calibrator constructors later cast
		// results[18] and results[17] to Double.
		imageMetadataReader.read(inputFile, "JPEG image"); 
		// store metadata
		results[0] = imageMetadataReader.getMetadata(); 
		results[2] = imageMetadataReader.getSampleFormat(); 
		results[17] = imageMetadataReader.getExposureTime();
		results[18] = imageMetadataReader.getIsoSpeed(); 
		results[19] = imageMetadataReader.getCameraMake();
		results[20] = imageMetadataReader.getCameraModel();
		results[21] = imageMetadataReader.getImageDimensions();
		results[22] = imageMetadataReader.getBayerFlag();
		// The metadata reader is disposed before ImageIO opens the same file a second time.
		imageMetadataReader.dispose();
		BufferedImage image = null;
		try {
			image = (ImageIO.read(inputFile));	
			// ImageIO.read returns null when no registered reader accepts the file, so that case
			// is turned into an IOException and takes the same logging and cancellation path.
			if (image == null) throw new IOException("No image reader for " + inputFile);
		} catch (IOException ioe) {
			ErrorLogger.logException(ioe,new String("ImageIO.read"));
			cancel(true);
		}
		// After a read failure cancel(true) has already run, so this returns null before the null
		// image is dereferenced.
		if (isCancelled()) return null;
		results[1] = image;
		int imageBandCount = image.getRaster().getNumBands();
		// computeMaxValue receives the whole results array, so slots 1 and 2 must be filled before
		// this call.
		results[23] = ImageStatistics.computeMaxValue(results); 
		// Takes every image except a single-band Bayer frame. For example, a three-band JPEG with
		// isBayer set still comes here.
		if ((!isBayer) | (imageBandCount > 1)) {
			// The offsets are all zero because the pixels come from a decoded JPEG with no raw
			// frame to position.
			int[] offsets = new int[]{0,0,0,0};
			results[15] = offsets;
			// The non-short-circuit OR tests every flag, and calibration runs if any one of them
			// is set.
			if (calibrateDark | calibrateFlat | calibrateBias | calibrateOffset | calibratePedestal |
				calibrateDefects | calibrateCosmetic) {
				LightFrameCalibrator lfc = new LightFrameCalibrator(results, darkWeight, 
						flatWeight, biasLevel, offsetLevel,  flatBlackLevel, darkBlackLevel, 
						cosmeticMode, 
						demosaicMode, keepCalibrationFrame, calibrationSettings, processingMode, 
						(Double)results[18], (Double)results[17], defectMapMode, calibratePedestal,
						biasMode, calibrateDefects, offsetMode, calibrateCosmetic, stretchMode, 1);
				// Polls the submitted calibrator every millisecond. An interrupted sleep is
				// ignored, and cancelling this task cancels the calibrator and returns null.
				ThreadPools.calibrationExecutor.submit(lfc);
				while (!lfc.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ie) {
						// do nothing
					} 
					if (isCancelled()) {
						lfc.cancel(true);
						lfc = null;
						return null;
					}
				}
				try {
					// The value returned by get is discarded. A failure arrives as
					// ExecutionException, is logged and cancels this task, which the check below
					// then turns into null.
					lfc.get();
					if (keepCalibrationFrame) results[42] = lfc.getCalibrationFrame();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					ErrorLogger.logException(ee,new String("LightFrameCalibration"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				lfc = null;
				if (this.isCancelled()) return null;
			}
			if (isCancelled()) {
				return null;
			}
			setProgress(70);
			// Slot 15 is set back to the zero offsets before normalization, whatever the
			// calibrator left there.
			results[15] = offsets;
			if (normalizationData != null) {
				// Reads normalizationData[3] as a Boolean and normalizationData[0] as Object[][].
				// The normalizer's result replaces the whole results array.
				ImageNormalizerWorker imageNormalizer = new ImageNormalizerWorker(results,
						            (Boolean)normalizationData[3],(Object[][])normalizationData[0],
				            		registeredFileInformationArray,
						            normalizationMethod,neutralizeBackground,false,null,null,
						            0,0,0);
				ThreadPools.normalizationExecutor.submit(imageNormalizer);
				// In this loop an interrupted sleep cancels the normalizer and returns null;
				// cancellation of this task is otherwise seen only after get.
				while (!imageNormalizer.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ie) {
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}
					// Maps normalizer progress into 70–87. For example, 50 gives 70 + 50 × 0.17 =
					// 78.5, stored as 78.
					setProgress((int)(70 + ((double)imageNormalizer.getProgress() * (17D/100D))));
				}
				try {
                    results = (Object[])imageNormalizer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					ErrorLogger.logException(ee,new String("ImageNormalizer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				imageNormalizer = null;
				if (this.isCancelled()) return null;
			} else if ((normalizationData == null) & (neutralizeBackground)) {
				BackgroundNeutralizerWorker bnw = new BackgroundNeutralizerWorker(results);
				ThreadPools.backgroundExecutor.submit(bnw);
				while (!bnw.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						// do nothing
					}
					if (isCancelled()) {
						bnw.cancel(true);
						bnw = null;
						return null;
					}
					setProgress((int)((70D) + ((double)bnw.getProgress() * (17D/100D))));
				}
				try {
					results = (Object[]) bnw.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					ErrorLogger.logException(ee,new String("BackgroundNeutralizerWorker"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				bnw = null;
				if (isCancelled()) return null;
			}
			if (isCancelled()) {
				return null;
			}
			setProgress(89);
		} else if ((isBayer) & (imageBandCount == 1)){
	
			// Any pattern not in the four names listed keeps the RGGB default.
			String bayerStr = "RGGB";
			// Slot 22 is overwritten with "yes", replacing the Bayer flag read from the metadata.
			if (isBayer) results[22] = "yes";
			if (bayerPattern.equals("RGGB")) {
				bayerStr = "RGGB";
			} else if (bayerPattern.equals("GBRG")) {
				bayerStr = "GBRG";
			} else if (bayerPattern.equals("BGGR")) {
				bayerStr = "BGGR";
			} else if (bayerPattern.equals("GRBG")) {
				bayerStr = "GRBG";
			} 		
			int cols = image.getWidth();
			int rows = image.getHeight();
			// round dimensions down to even values
			if ((cols & 1) != 0) cols -= 1;
			if ((rows & 1) != 0) rows -= 1;
			
			WritableRaster raster = image.getRaster();
			// Turns the single-band mosaic raster into a three-band raster according to the chosen
			// pattern.
			MonochromeCfaConverter convertTask = new MonochromeCfaConverter(
									 								 raster, 
									 								 bayerStr);
			ThreadPools.cfaExecutor.submit(convertTask);
			while (!convertTask.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {
					// do nothing
				}
				if (isCancelled()) {
					convertTask.cancel(true);
					convertTask = null;
					return null;
				} else {
					// Maps converter progress into 25–65. For example, 50 gives 25 + 50 × 0.4 =
					// 45.
					setProgress(25 + (int)(convertTask.getProgress() * (40D/100D)));
				}
			}
			WritableRaster threeBandRaster = null;
			try {
				threeBandRaster = (WritableRaster) convertTask.get();
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ee) {
				ErrorLogger.logException(ee,new String("ConvertMonochromeCFAToThreeBandedRaster"));
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}
			convertTask = null;
			if (isCancelled()) return null;
        	results[1] = null;
            image = RasterConverter.toBufferedImage(threeBandRaster);
            results[1] = image;
            // Slot 3 records that results[1] now holds an RGB image for the later stages.
            results[3] = "RGB";
            threeBandRaster = null;
            raster = null;
        	if (isCancelled()) {
				return null;
			}
        	setProgress(65);
			int[] offsets = new int[]{0,0,0,0};
			results[15] = offsets;
			// Calibration here works on the three-band image built from the mosaic.
			if (calibrateDark | calibrateFlat | calibrateBias | calibrateOffset | calibratePedestal |
				calibrateDefects | calibrateCosmetic) {
				LightFrameCalibrator lfc = new LightFrameCalibrator(results, darkWeight, 
						flatWeight, biasLevel, offsetLevel,  flatBlackLevel, darkBlackLevel, 
						cosmeticMode, 
						demosaicMode, keepCalibrationFrame, calibrationSettings, processingMode, 
						(Double)results[18], (Double)results[17], defectMapMode, calibratePedestal,
						biasMode, calibrateDefects, offsetMode, calibrateCosmetic, stretchMode, 1);
				ThreadPools.calibrationExecutor.submit(lfc);
				while (!lfc.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ie) {
						// do nothing
					} 
					if (isCancelled()) {
						lfc.cancel(true);
						lfc = null;
						return null;
					}
				}
				try {
					lfc.get();
					if (keepCalibrationFrame) results[42] = lfc.getCalibrationFrame();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					ErrorLogger.logException(ee,new String("LightFrameCalibration"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				lfc = null;
				if (this.isCancelled()) return null;
			}
			if (isCancelled()) {
				return null;
			}
			setProgress(74);
			results[15] = offsets;
			// The dimensions are refreshed from the converted image so the normalizer sees the
			// size of the image it actually receives.
			results[21] = new int[] {((BufferedImage)results[1]).getWidth(), 
             		((BufferedImage)results[1]).getHeight()};
			if (normalizationData != null) {
				ImageNormalizerWorker imageNormalizer = new ImageNormalizerWorker(results,
						            (Boolean)normalizationData[3],(Object[][])normalizationData[0],
						            registeredFileInformationArray,
						            normalizationMethod,neutralizeBackground,false,null,null,
						            0,0,0);
				ThreadPools.normalizationExecutor.submit(imageNormalizer);
				while (!imageNormalizer.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ie) {
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}
					// Here 14/100D is a double division, so normalizer progress maps into 74–88.
					// For example, 50 gives 74 + 7 = 81.
					setProgress((int)(74 + ((double)imageNormalizer.getProgress() * (14/100D))));
				}
				try {
                    results = (Object[])imageNormalizer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					ErrorLogger.logException(ee,new String("ImageNormalizer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				imageNormalizer = null;
				if (this.isCancelled()) return null;
			} else if ((normalizationData == null) & (neutralizeBackground)) {
				BackgroundNeutralizerWorker bnw = new BackgroundNeutralizerWorker(results);
				ThreadPools.backgroundExecutor.submit(bnw);
				while (!bnw.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						// do nothing
					}
					if (isCancelled()) {
						bnw.cancel(true);
						bnw = null;
						return null;
					}
					setProgress((int)((74D) + ((double)bnw.getProgress() * (14D/100D))));
				}
				try {
					results = (Object[]) bnw.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					ErrorLogger.logException(ee,new String("BackgroundNeutralizerWorker"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				bnw = null;
				if (isCancelled()) return null;
			}
			if (isCancelled()) {
				return null;
			}
			setProgress(88);
			// Rebuilds a CFA image from the processed RGB image, and the result replaces
			// results[1]. Its progress maps into 88–98.
			CfaImageCreator cfaw = new CfaImageCreator
					                                   ((BufferedImage)results[1]);
			ThreadPools.cfaImageExecutor.submit(cfaw);
			while (!cfaw.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ie) {
					cfaw.cancel(true);
					cfaw = null;
					return null;
				}
				setProgress((int)(88 + ((double)cfaw.getProgress() * (10D/100D))));
			}
			try {
				results[1] = cfaw.get();
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ee) {
				ErrorLogger.logException(ee,new String("CFAImageCreator"));
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}
			cfaw = null;
			if (isCancelled()) return null;
		}
		// The source file is recorded only on the successful path, just before the array is
		// returned.
		results[16] = inputFile;
		setProgress(100);
		return results;
	}

	/**
	 * Runs processImage on the worker thread and returns its array, or null.
	 */
	@Override
	public Object doInBackground() {

		return processImage();

	}


}
