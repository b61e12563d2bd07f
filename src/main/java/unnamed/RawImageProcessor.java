/*
 * Decodes a camera raw file through a LibRawConverter and carries the data through a fixed chain:
 * header and metadata, unpacking, colour scalars, optional black-level subtraction, optional
 * calibration, CFA normalization, demosaicing, optional 2×2 binning, colour conversion, image
 * building, scaling and, for some processing modes, channel selection. The converter holds the
 * current raster and image between stages. Each worker gets the converter's raster, and its output
 * is put back with setRaster, so the steps must run in this order. The early returns after the
 * input is closed pair releaseImage with close, while those before unpacking pair closeInput with
 * close. The filled results array is returned, or null on cancellation or error.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.LibRawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Uses only fields inherited from ImageViewer, such as results, processingMode, colorMode and the
 * calibrate flags.
 */
public class RawImageProcessor extends ImageViewer
{
	
	/**
	 * Passes every argument unchanged to the ImageViewer constructor; projectedGroupName fills the
	 * same position as the profile name.
	 */
	public RawImageProcessor(File inputFile, 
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
							  Object[] registeredInfo, 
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
							  String calibrationPath, 
							  String projectedGroupName, 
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
				biasOption, offsetFile, offsetName, offsetOption, registeredFileData, lastTab, registeredInfo, 
				mosaicBundleOption, normalizationMethod, stackLights, cosmeticOption, debayerOption, 
				redMultiplier, blueMultiplier, stackingMethod, keepPreRegLights, mosaicOutputName, outputPath, log, 
				calibrationPath, projectedGroupName, performRegistration, xformScalar, transformationMethod, unDistort, 
				sigmaHigh, perChannelSigma, unDistortImatrix, unDistortDmatrix, unDistortOption, unDistortGtreshold, 
				unDistortTreshold, strengthSigma, strengthSigmaOption, outputScalar); 
		
	}
	

	@Override
	public Object[] processImage(){
		// cancellation points after heavy operations
		if (isCancelled()) {
			return null;
		}
		// This is a provisional sample format; getSampleFormat replaces it further down.
		results[2] = 1;
		setProgress(1);
		LibRawConverter processImageWork = new LibRawConverter(); 
		processImageWork.open(inputFile);
		if (isCancelled()) {
			processImageWork.closeInput();
			processImageWork.close();
			return null;
		}
		setProgress(5);
		results[0] = processImageWork.getMetadata();
		if (isCancelled()) {
			processImageWork.closeInput();
			processImageWork.close();
			return null;
		}
		setProgress(10);
		// A nonzero header code is treated as failure: it is passed to the error reporter, the
		// converter is closed and null is returned.
		int dataSuccess = processImageWork.readHeader();
		if (dataSuccess != 0) {
			ErrorReporter.reportFileError(inputFile, dataSuccess, false);
			processImageWork.closeInput();
			processImageWork.close();
			cancel(true);
			if (isCancelled()) {
				return null;
			}
			return null;
		}
		// The options are set after the header is read and before the dimensions are requested.
		processImageWork.setOptions(true, true);
		try {
			results[21] = processImageWork.getImageDimensions();
		} catch (IOException ioe) {
			// A failure to read the dimensions is reported with the fixed code 50.
			ErrorReporter.reportFileError(inputFile, 50, false);
			processImageWork.closeInput();
			processImageWork.close();
			cancel(true);
			if (isCancelled()) {
				return null;
			}
			return null;
		}
		results[17] = processImageWork.getExposureTime();
		results[18] = processImageWork.getIsoSpeed();
		results[19] = processImageWork.getCameraMake();
		results[20] = processImageWork.getCameraModel();
		results[22] = processImageWork.getBayerFlag();
		if (isCancelled()) {
			processImageWork.closeInput();
			processImageWork.close();
			return null;
		}
		setProgress(13);
		results[3] = processImageWork.getColorSpace();
		if (isCancelled()) {
			processImageWork.closeInput();
			processImageWork.close();
			return null;
		}
		setProgress(15);
		results[2] = processImageWork.getSampleFormat();
		if (isCancelled()) {
			processImageWork.closeInput();
			processImageWork.close();
			return null;
		}
		// parse raw data
		int rawDataSuccess = processImageWork.unpack(bayerPattern, true, true);
		processImageWork.closeInput();
		
		if (rawDataSuccess != 0) {
			ErrorReporter.reportUnpackError(rawDataSuccess, inputFile);
			processImageWork.releaseImage();
			processImageWork.close();
			cancel(true);
			if (isCancelled()) {
				return null;
			}
			return null;
		}
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(35);
		processImageWork.setConversionParameters(calibrationMatrix, dataScale, dataOffset, colorMode);
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(40);
		// The scalars must be computed before they are read. Element 0 is passed to the calibrator
		// and to the CFA normalizer.
		processImageWork.computeColorScalars();
		double[] workingColorScalars = processImageWork.getColorScalars();
		results[4] = workingColorScalars;
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(45);
		int blackSum = processImageWork.getBlackLevel();
		// The maximum value is fixed at 2^16 − 1 = 65535, the 16-bit range, whatever the camera's
		// white level.
		results[23] = (-1D + Math.pow(2D,16D)); 
		// Subtraction is skipped when the black level is zero.
		if (blackSum != 0) {
			BlackLevelSubtractor blackLevel = new BlackLevelSubtractor(processImageWork.getRaster(), 
					 													blackSum); 
			ThreadPools.rawExecutor.submit(blackLevel);
			while (!blackLevel.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ie) {
					// do nothing
				} 
				if (isCancelled()) {
					blackLevel.cancel(true);
					blackLevel = null;
					processImageWork.releaseImage();
					processImageWork.close();
					return null;
				}
			}
			WritableRaster blackLevelRaster = null;
			try {
				blackLevelRaster = (WritableRaster)blackLevel.get();
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ee) {
				ErrorLogger.logException(ee,new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}
			blackLevel = null;
			if (isCancelled()) {
				processImageWork.releaseImage();
				processImageWork.close();
				return null;
			}
			// A failed get sets cancel, and the check above returns first, so a null raster is
			// never set.
			processImageWork.setRaster(blackLevelRaster);
			
			blackLevelRaster = null;
		}
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(50);
		if (calibrateDark | calibrateFlat | calibrateBias| calibrateOffset | calibratePedestal |
			calibrateDefects | calibrateCosmetic) {
			// Draw positions are computed with false, and an image is built so the calibrator can
			// work on results[1]. setImage later hands the calibrated image back to the converter.
			int[] offsetValues = processImageWork.computeDrawPositions(processingMode, false);
			results[15] = offsetValues;
			processImageWork.buildImage();
			results[1] = processImageWork.getImage();
			LightFrameCalibrator lfc = new LightFrameCalibrator(results, darkWeight, 
					flatWeight, biasLevel, offsetLevel,  flatBlackLevel, darkBlackLevel, 
					                    cosmeticMode, 
					                    demosaicMode, keepCalibrationFrame, calibrationSettings, processingMode, 
					                    (Double)results[18], (Double)results[17], defectMapMode, calibratePedestal,
					                    biasMode, calibrateDefects, offsetMode, calibrateCosmetic, stretchMode, workingColorScalars[0]);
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
					processImageWork.releaseImage();
					processImageWork.close();
					return null;
				}
			}
			try {
				lfc.get();
				// Only the calibration frame is kept, and only when keepCalibrationFrame is set;
				// the value returned by get is not used.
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
			if (isCancelled()) {
				processImageWork.releaseImage();
				processImageWork.close();
				return null;
			}
			processImageWork.setImage((BufferedImage)results[1]);
			
		}
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(65); 
    	// Reads results[49] as a Double. It scales the CFA data using the white level, the channel
    	// multipliers and colour scalar 0.
    	CfaNormalizer		normalizeRawWorker = 
    			            new CfaNormalizer (processImageWork.getRaster(),
    			    										processImageWork.getFilters(), 
    			    										processImageWork.getCfaPattern(),
    			    										processImageWork.getWhiteLevel(),
    			    										colorMode , true, 
    			    										processImageWork.getChannelMultipliers(), 
    			    										(Double) results[49], 
    			    										workingColorScalars[0]);
    	ThreadPools.rawExecutor.submit(normalizeRawWorker);
        while (!normalizeRawWorker.isDone()) {
    		
    		try {
    			Thread.sleep(1);
    		} catch (InterruptedException ie) {
    			// do nothing
            }   
    		if (isCancelled()) {
    			normalizeRawWorker.cancel(true);
    			normalizeRawWorker = null;
    			processImageWork.releaseImage();
    			processImageWork.close();
    			return null;
    		}
    	}
		WritableRaster normalizeRawRaster = null;
        try {
			normalizeRawRaster = (WritableRaster)normalizeRawWorker.get();
			
		} catch (InterruptedException ie) {
			cancel(true);
		} catch (ExecutionException ee) {
			ErrorLogger.logException(ee,new String("NormalizeCFAPixels"));
			cancel(true);
		} catch (CancellationException ce) {
			cancel(true);
		}
        normalizeRawWorker = null;
        if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
        processImageWork.setRaster(normalizeRawRaster);
        
        normalizeRawRaster = null;
        // Colour scalar 0 is set to 1 once the normalizer has used it, and stored back so later
        // readers of results[4] see 1 for it.
        workingColorScalars[0] = 1D;
        results[4] = workingColorScalars;
        
        workingColorScalars = null;
    	if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		
    	setProgress(75);
    	WritableRaster demosaicRawRaster = null;
    	
    	// Demosaics the normalized raster; the half-size flag is passed so the worker can honour
    	// the reduced grid.
    	DemosaicWorker demosaicRawWorker = new DemosaicWorker
    			                                         (processImageWork.getRaster(),
                                                        processingMode, 
                                                        processImageWork.getFilters(),
                                                        false,
                                                        processImageWork.getCfaPattern(),
                                                        processImageWork.isHalfSize());
    	ThreadPools.rawExecutor.submit(demosaicRawWorker);
        while (!demosaicRawWorker.isDone()) {
    		
    		try {
    			Thread.sleep(1);
    		} catch (InterruptedException ie) {
    			// do nothing
            }   
    		if (isCancelled()) {
    			demosaicRawWorker.cancel(true);
    			demosaicRawWorker = null;
    			processImageWork.releaseImage();
    			processImageWork.close();
    			return null;
    		}
    	}
        try {
			demosaicRawRaster = (WritableRaster)demosaicRawWorker.get();
			
		} catch (InterruptedException ie) {
			cancel(true);
		} catch (ExecutionException ee) {
			ErrorLogger.logException(ee,new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException ce) {
			cancel(true);
		}
        demosaicRawWorker = null;
        // The CFA pattern is stored before the cancellation check, so it is set even when the
        // method then returns null.
        results[50] = processImageWork.getCfaPattern();
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		
        processImageWork.setRaster(demosaicRawRaster);
		
		demosaicRawRaster = null;
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		processImageWork.removeBlackLevel();
		// Binning runs only for a half-size frame in debayer mode 4; the && skips the string
		// compare when isHalfSize is false.
		if (processImageWork.isHalfSize() && (processingMode.equals(AstroPixelProcessor.debayerModes[4]))) {
			// software binning
			SoftwareBinner bin = new SoftwareBinner(processImageWork.getRaster());
			ThreadPools.cfaExecutor.submit(bin);
			while (!bin.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {
					// do nothing
				}
				if (isCancelled()) {
					bin.cancel(true);
					bin = null;
					processImageWork.releaseImage();
					processImageWork.close();
					return null;
				}
			}
			WritableRaster binnedWorkingRaster= null;
			try {
				binnedWorkingRaster = (WritableRaster) bin.get();
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ee) {
				ErrorLogger.logException(ee,new String("softwareBinning2x2"));
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}
			bin = null;
			if (isCancelled()) {
				processImageWork.releaseImage();
				processImageWork.close();
				return null;
			}
			processImageWork.setRaster(binnedWorkingRaster);
			
		}
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(80);
		// Modes 0 to 4 and 10 take the Bayer drizzle path; every other mode builds a plain image.
		processImageWork.convertColors();
		if ((processingMode.equals(AstroPixelProcessor.debayerModes[0])) | 
				(processingMode.equals(AstroPixelProcessor.debayerModes[1])) | 
			    (processingMode.equals(AstroPixelProcessor.debayerModes[2])) | 
			    (processingMode.equals(AstroPixelProcessor.debayerModes[3])) |
			    (processingMode.equals(AstroPixelProcessor.debayerModes[4])) |
			    (processingMode.equals(AstroPixelProcessor.debayerModes[10]))) {
			if (isCancelled()) {
				processImageWork.releaseImage();
				processImageWork.close();
				return null;
			}
			setProgress(86);
			processImageWork.prepareBayerDrizzle();
			
			if (isCancelled()) {
				processImageWork.releaseImage();
				processImageWork.close();
				return null;
			}
			setProgress(90);
			processImageWork.buildBayerDrizzleImage();
			
		} else {
			if (isCancelled()) {
				processImageWork.releaseImage();
				processImageWork.close();
				return null;
			}
			setProgress(84);
			processImageWork.buildImage();
		}  
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(92);
		// Scaling runs before the final draw positions, which are computed with true here and
		// false before calibration.
		processImageWork.applyScaling();
		
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(95);
		int[] drawPositions = processImageWork.computeDrawPositions( processingMode, true); 
        results[15] = drawPositions;
        
		if (isCancelled()) {
			processImageWork.releaseImage();
			processImageWork.close();
			return null;
		}
		setProgress(97);
        // results[1] is taken from the converter before any channel selection, which works on the
        // results array.
        results[1] = processImageWork.getImage();
       
        // Modes 5, 7, 9, 12 and two named drizzle modes keep channel 0. Mode 6 and Hydrogen Beta
        // keep channel 2, modes 8, 13 and two more combine channels 1 and 2, and mode 11 and its
        // mono drizzle become monochrome. Any other mode keeps the image as built, and each helper
        // returns a new results array.
        if ((processingMode.equals((AstroPixelProcessor.debayerModes[5]))) |
        	(processingMode.equals((AstroPixelProcessor.debayerModes[7]))) |
    	    (processingMode.equals((AstroPixelProcessor.debayerModes[9]))) |
    	    (processingMode.equals((AstroPixelProcessor.debayerModes[12]))) |
    	    (processingMode.equals("H-alpha SulfurII NitrogenII Bayer Drizzle")) |
    	    (processingMode.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))) {
            results = ChannelSelector.extractChannel(results, 0);
        } else if ((processingMode.equals((AstroPixelProcessor.debayerModes[6]))) |
        		    (processingMode.equals("Hydrogen Beta Bayer Drizzle"))) {
        	results = ChannelSelector.extractChannel(results, 2);
		} else if ((processingMode.equals((AstroPixelProcessor.debayerModes[8]))) |
				   (processingMode.equals((AstroPixelProcessor.debayerModes[13]))) |
				   (processingMode.equals("Oxygen III Bayer Drizzle")) |
			       (processingMode.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))) {
			         results = ChannelSelector.combineChannels(results, 1, 2);
		} else if ((processingMode.equals((AstroPixelProcessor.debayerModes[11]))) |
				  (processingMode.equals("Ha-OIII Mono Bayer Drizzle"))) {
			          results = ChannelSelector.toMonochrome(results);
		
		} // end ifs HaOIII
        
        
        // The converter is released and closed on the successful path as well, after its image has
        // been copied into results.
        processImageWork.releaseImage();
        processImageWork.close();
        processImageWork = null; 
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
