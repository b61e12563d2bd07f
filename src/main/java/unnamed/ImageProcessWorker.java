/*
 * Reads a TIFF frame and its metadata into the shared modelData array, then drives it through a
 * fixed chain of background sub-tasks, each submitted to its own pool in ThreadPools and polled
 * until done. Metadata values go into fixed slots of modelData and the decoded image into slot 1;
 * each later stage either works on that array or returns a replacement that is stored back into
 * the field. Images that already have several bands, or are not flagged as Bayer, are calibrated,
 * channel-scaled, normalized or background-neutralized, and registered. Single-band Bayer frames
 * are first spread into three bands, then calibrated, scaled, demosaiced, cropped, reduced to
 * selected channels and optionally rebuilt into a CFA image before the same normalize and register
 * steps. Cancellation is checked between and during stages, and any early stop returns null
 * instead of the array.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam;
import it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextArea;

// Loads a TIFF image and runs it through calibration, debayering, normalization and registration
final class ImageProcessWorker extends ImageViewer {


    /**
     * Forwards every argument unchanged and in the same order to the ImageViewer constructor; this
     * class declares no fields, so every setting read in processImage (calibration flags, master
     * stacks, CFA, processing type, alignment options) is inherited state.
     */
    public ImageProcessWorker(File file, double scaledZoom, double blackPoint, double whitePoint, boolean b3, String string1, String string2, boolean b2,
                              boolean stackEnabled, boolean b4, File darkFile, String darkName, boolean applyRegisteredDarks, File flatFile, String flatName,
                              boolean applyRegisteredFlats, File biasFile, String biasName, boolean applyRegisteredBias,
                              File darkFlatFile, String darkFlatName, boolean applyRegisteredDarkFlats,
                              Object[][][] frameTable,
                              int frameIndex, Object[] frameRow,
                              String string7, String string8, boolean b12, boolean b17, boolean applyBackgroundCalibration,
                              double sigma, double shadow, String string15, boolean enableMultithreading, String string17, String string18, String string19,
                              String string20, String string21, boolean flipVertical, double angle, String string23, boolean flipHorizontal, double[] dimensions,
                              boolean maintainInputPixelSize, double[][] matrix, double[][] secondMatrix, boolean b8, double zoomFactor, boolean b9, double degrees, boolean b10, double radius) {
        super(file, scaledZoom, blackPoint, whitePoint, b3, string1, string2, b2, stackEnabled, b4, darkFile, darkName, applyRegisteredDarks, flatFile, flatName, applyRegisteredFlats, biasFile, biasName, applyRegisteredBias, darkFlatFile, darkFlatName,
                applyRegisteredDarkFlats, frameTable, frameIndex, frameRow, string7, string8, b12, b17, applyBackgroundCalibration, sigma, shadow, string15, enableMultithreading, string17, string18, string19, string20, string21,
                flipVertical, angle, string23,
                flipHorizontal, dimensions, maintainInputPixelSize, matrix, secondMatrix, b8, zoomFactor, b9,
                degrees, b10, radius);
    }


    /**
     * Returns the filled modelData array, or null whenever the run stops early. Each stage follows
     * one pattern: build a worker on the current modelData, submit it to a dedicated pool, sleep 1
     * ms between isDone checks so that cancelling this worker can cancel the sub-task, then call
     * get() to surface its failure. An ExecutionException is logged under the stage name and, like
     * interruption or cancellation of the sub-task, cancels this worker, after which the
     * isCancelled check returns null.
     */
    @Override
    public Object[] processImage() {
        // Exits before any file access when the worker was cancelled while still queued.
        if (isCancelled()) return null;

        if (isCancelled()) return null;

        // Metadata is read before the pixels, so the descriptive slots of modelData are filled
        // even if pixel decoding fails later; the reader is closed as soon as the values are
        // copied out.
        ImageMetadataReader imageMetadataReader = new ImageMetadataReader();
        imageMetadataReader.read(inputFile, "TIFF image");
        modelData[0] = imageMetadataReader.getInstrument();
        modelData[2] = imageMetadataReader.getObserver();
        modelData[17] = imageMetadataReader.getOffset();
        // Gain in slot 18 and offset in slot 17 are later cast to Double for LightFrameCalibrator,
        // so the metadata reader must supply Double values or null for them.
        modelData[18] = imageMetadataReader.getGain();
        modelData[19] = imageMetadataReader.getTemperature();
        modelData[20] = imageMetadataReader.getIso();
        modelData[21] = imageMetadataReader.getFilter();
        // Slot 22 drives the CFA choice in the Bayer branch; a null here is later replaced by
        // "yes", which keeps the default RGGB layout.
        modelData[22] = imageMetadataReader.getBayerPattern();
        imageMetadataReader.close();

        boolean success = false;

        try {
            // ImageIO.read returns null rather than throwing when no installed reader accepts the
            // file, so a null result also counts as failure and triggers the second attempt.
            modelData[1] = ImageIO.read(inputFile);
            success = modelData[1] != null;
        } catch (IOException ioe) {
            success = false;
        }

        if (!success) {// second attempt
            ImageInputStream iis = null;
            it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader tiffReader = null;
            try {

                // The fallback uses an explicitly chosen geosolutions TIFF reader with its default
                // read parameters and reads only image index 0, so a multi-page file yields its
                // first page.
                iis = ImageIO.createImageInputStream(inputFile);
                Iterator<ImageReader> iterIR = ImageIO.getImageReadersByFormatName("TIFF");
                ImageReader imageReader = null;
                // Stops at the first reader of the geosolutions TIFFImageReader class; the cast
                // below depends on such a reader being registered under the TIFF format name.
                while (iterIR.hasNext()) {
                    imageReader = iterIR.next();
                    if (imageReader instanceof it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader) break;
                }

                tiffReader = (it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader) imageReader;
                imageReader = null;

                it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam param = (it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam) tiffReader.getDefaultReadParam();
                tiffReader.setInput(iis);
                modelData[1] = tiffReader.read(0, param);// now buffered image
                // After a successful read the reader is disposed and the stream closed here; after a
                // failed one the catch below does it.
                tiffReader.dispose();
                tiffReader = null;
                param = null;
                iis.close();
                iis = null;
                success = true;
            } catch (IOException ioe) {
                success = false;
                if (tiffReader != null) tiffReader.dispose();
                // A failure while closing the stream is ignored so that the read failure alone
                // decides the outcome.
                try {
                    if (iis != null) iis.close();
                } catch (IOException closeEx) {
                }
            }
        }

        // When both readers fail, a report dialog naming the file is shown and the worker cancels
        // itself; once cancellation is registered the check below returns null and none of the
        // processing stages run.
        if (!success) {
            JTextArea ta = new JTextArea();
            ta.append("This Tiff file is not yet supported in APP." + System.lineSeparator() + System.lineSeparator()
                    + "Please send it to support@vendor.example so we can investigate");
            ReportDialog dialog = new ReportDialog();
            dialog.show(ta, inputFile);
            ta = null;
            cancel(true);
            if (isCancelled()) return null;
            inputFile = null;
        }

        // The band count of the decoded image, together with the inherited isBayer flag, picks the
        // pipeline below.
        int nBands = ((BufferedImage) modelData[1]).getRaster().getNumBands();
        // Statistics are computed on the full, uncropped and uncalibrated image, and the global
        // mean is kept in slot 23.
        double globalMean = ImageStatistics.computeStatistics(modelData);
        modelData[23] = globalMean;// global mean

        // The non-short-circuit | evaluates both operands; the condition is false only when
        // isBayer is true and the image has exactly one band. Example: a three-band TIFF takes
        // this path even when isBayer is true, while a one-band frame flagged as Bayer goes to the
        // else-if.
        if (!isBayer | nBands > 1) {

            // All four insets stay zero on this path because nothing is cropped; slot 15 is filled
            // before calibration and written again after channel scaling.
            int[] cropInsets = new int[4];
            modelData[15] = cropInsets;

            // ------------------------------------------------------------------------------------------------------------------
            // Apply calibration images if any exist
            if ((applyDark | applyFlat | applyBias | applyDarkFlat | applyCosmetic | applyHotPixel | applyBackground)) {

                // The calibrator runs when any one of the seven flags is set and receives
                // modelData, every master stack and map, gain from slot 18 and offset from slot
                // 17; its last argument is passed as 1.0. Its get() value is discarded; the kept
                // calibration result comes from getResult and goes into slot 42 only when
                // keepCalibrationData is set.
                LightFrameCalibrator lightFrameCalibration = new LightFrameCalibrator(modelData, darkStack, flatStack, biasStack,
                        darkFlatStack, cosmeticMap, hotPixelMap, backgroundMap,
                        normalizeMode, keepCalibrationData, calibrationSettings, processingType,
                        (Double) modelData[18], (Double) modelData[17],
                        dateSeconds, applyCosmetic, allColorsCosmeticCode, applyHotPixel, hotPixelSigmas, applyBackground, backgroundPolyDeg, 1.0);
                ThreadPools.lightCalibrationPool.submit(lightFrameCalibration);
                // Polls every millisecond instead of blocking on get(), so a cancellation of this
                // worker is noticed within about a millisecond and passed on to the sub-task; an
                // interrupted sleep is ignored here and the loop simply checks again.
                while (!lightFrameCalibration.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        lightFrameCalibration.cancel(true);
                        lightFrameCalibration = null;
                        return null;
                    }
                }
                try {
                    // get() is still called after isDone so that an exception thrown inside the
                    // calibrator reaches this worker; each failure cancels the worker, which the
                    // check below turns into a null return.
                    lightFrameCalibration.get();
                    if (keepCalibrationData) modelData[42] = lightFrameCalibration.getResult();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.log(ex, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                }
                lightFrameCalibration = null;
                if (isCancelled()) {
                    return null;
                }
            }
            // ------------------------------------------------------------------------------------------------------------------
            // multiply channels and neutralize background
            ChannelMultiplierWorker multiplyChannels = new ChannelMultiplierWorker(modelData, redBlueMultipliers, redMultiplier, greenMultiplier, blueMultiplier);
            // The channel multiplier's return value is not used; this stage waits only for its
            // completion or failure, and later stages take modelData as it stands afterwards.
            ThreadPools.channelPool.submit(multiplyChannels);
            while (!multiplyChannels.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    multiplyChannels.cancel(true);
                    multiplyChannels = null;
                    return null;
                }
            }
            try {
                multiplyChannels.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ErrorLogger.log(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException ex) {
                cancel(true);
            }
            multiplyChannels = null;
            if (isCancelled()) return null;
            // Progress jumps to 65; the normalizer stage below then reports from 65 up to 72 as
            // its own progress runs from 0 to 100.
            setProgress(65);
            modelData[15] = cropInsets;

            // normalize, if not debayering
            if (normalizerSettings != null) {
                // normalizerSettings is read as an Object[] holding a Boolean at index 3 and an
                // Object[][] at index 0. The worker returns a new modelData array that replaces
                // the field, so later stages and the final return see the normalized data.
                ImageNormalizerWorker imageNormalizerTask = new ImageNormalizerWorker(modelData,
                        (Boolean) normalizerSettings[3], (Object[][]) normalizerSettings[0],
                        normalizerCoeffs, intensityCoeffs, normalizeBackground, false, null, null, 0, 0, 0.0);
                ThreadPools.normalizerPool.submit(imageNormalizerTask);
                while (!imageNormalizerTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // Unlike the calibration loop, an interrupted sleep here cancels the
                        // normalizer and returns null at once.
                        imageNormalizerTask.cancel(true);
                        imageNormalizerTask = null;
                        return null;
                    }
                    // Maps the sub-task progress p onto this worker's scale: p = 50 gives 65 + 3.5
                    // = 68.5, truncated to 68.
                    setProgress((int) (65 + 0.07 * imageNormalizerTask.getProgress()));
                }

                try {
                    modelData = (Object[]) imageNormalizerTask.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.log(ex, new String("ImageNormalizer"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                }
                imageNormalizerTask = null;
                if (isCancelled()) return null;
            } else {
                // Background neutralization alone runs only when there are no normalizer settings
                // and normalizeBackground is set; with neither, the image passes on unchanged.
                if (normalizerSettings == null & normalizeBackground) {
                    BackgroundNeutralizerWorker neutralizeBackground = new BackgroundNeutralizerWorker(modelData);
                    ThreadPools.neutralizerPool.submit(neutralizeBackground);
                    while (!neutralizeBackground.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                        }
                        if (isCancelled()) {
                            neutralizeBackground.cancel(true);
                            neutralizeBackground = null;
                            return null;
                        }
                        setProgress((int) (65 + 0.07 * neutralizeBackground.getProgress()));
                    }
                    try {
                        // The neutralizer also returns a replacement modelData array, which
                        // becomes the field used by registration and the return value.
                        modelData = (Object[]) neutralizeBackground.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorLogger.log(ex, new String("BackgroundNeutralizerWorker"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                    }
                    neutralizeBackground = null;
                    if (isCancelled()) return null;
                }
            }

            if (isCancelled()) {
                return null;
            }
            // 73 marks the end of normalization; registration then reports 75 + 0.24 p, which
            // reaches 99 at p = 100, and 100 is set only just before returning.
            setProgress(73);

            // Register image to the reference star field
            if (alignImage) {
                // Registration needs both the alignImage flag and a reference starField; with
                // starField null the frame is returned unregistered without any message.
                if (starField != null) {
                    // This local named alignImage shadows the boolean field of the same name for
                    // the rest of the block. The worker's sixteenth and seventeenth arguments are
                    // passed as false and -1, and its returned array replaces modelData.
                    AlignAndResampleWorker alignImage = new AlignAndResampleWorker(modelData,
                            starField, normalizerCoeffs, alignTranslateRotateScale,
                            alignPixelRatio, alignTriEquilateral,
                            alignThreshold, resampleType,
                            resampleAllChannels, boostFinalImage,
                            neutralizeLognormalBkg, applyBoost,
                            saveRegisteredDarks, saveRegisteredFlats, saveRegisteredBias,
                            false, -1, saveBackgroundMap,
                            outputMode);
                    ThreadPools.alignPool.submit(alignImage);
                    while (!alignImage.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            alignImage.cancel(true);
                            alignImage = null;
                            return null;
                        }
                        setProgress((int) (75 + 0.24 * alignImage.getProgress()));
                    }
                    try {
                        modelData = (Object[]) alignImage.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorLogger.log(ex, new String("AlignAndResampler"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                    }
                    alignImage = null;
                    if (isCancelled()) return null;
                }
            }
        } else if (isBayer & nBands == 1) {// Bayer pattern is present
            int width = 0, height = 0;
            // RGGB is the default layout; it stays in force when metadata says only "yes" or names
            // an unknown pattern and CFA matches no known name either.
            String inputCFAStr = "RGGB";

            // A missing pattern is written back into slot 22 as "yes", so later readers of that
            // slot see "yes" rather than null.
            if (modelData[22] == null) modelData[22] = "yes";
            boolean xtrans = false;
            String inputCFAFromMetadata = (String) modelData[22];

            // Metadata picks the layout first; the four 4-letter names are plain Bayer layouts,
            // and the three 16-letter names also set xtrans.
            if (inputCFAFromMetadata.equals("yes")) {
                isBayer = true;
            } else if (inputCFAFromMetadata.equals("RGGB")) {
                isBayer = true;
                inputCFAStr = "RGGB";
            } else if (inputCFAFromMetadata.equals("GBRG")) {
                isBayer = true;
                inputCFAStr = "GBRG";
            } else if (inputCFAFromMetadata.equals("BGGR")) {
                isBayer = true;
                inputCFAStr = "BGGR";
            } else if (inputCFAFromMetadata.equals("GRBG")) {
                isBayer = true;
                inputCFAStr = "GRBG";
            } else if (inputCFAFromMetadata.equals("RBGGGGBRGGGGRBGG")) {
                xtrans = true;
                isBayer = true;
                inputCFAStr = "RBGGGGBRGGGGRBGG";
            } else if (inputCFAFromMetadata.equals("GBRGGBGRBGGRGBRG")) {
                xtrans = true;
                isBayer = true;
                inputCFAStr = "GBRGGBGRBGGRGBRG";
            } else if (inputCFAFromMetadata.equals("GGGGBRGGGGRBGGGG")) {
                xtrans = true;
                isBayer = true;
                inputCFAStr = "GGGGBRGGGGRBGGGG";
            }
            // The inherited CFA setting takes precedence: when it equals one of the seven known
            // names it overrides the metadata choice, otherwise the metadata choice stands.
            // Example: metadata "GBRG" with CFA "BGGR" yields "BGGR"; metadata "GBRG" with an
            // unrecognised CFA yields "GBRG". CFA must not be null, since equals is called on it.
            if (CFA.equals("RGGB")) {
                inputCFAStr = "RGGB";
            } else if (CFA.equals("GBRG")) {
                inputCFAStr = "GBRG";
            } else if (CFA.equals("BGGR")) {
                inputCFAStr = "BGGR";
            } else if (CFA.equals("GRBG")) {
                inputCFAStr = "GRBG";
            } else if (CFA.equals("RBGGGGBRGGGGRBGG")) {
                xtrans = true;
                inputCFAStr = "RBGGGGBRGGGGRBGG";
            } else if (CFA.equals("GBRGGBGRBGGRGBRG")) {
                xtrans = true;
                inputCFAStr = "GBRGGBGRBGGRGBRG";
            } else if (CFA.equals("GGGGBRGGGGRBGGGG")) {
                xtrans = true;
                inputCFAStr = "GGGGBRGGGGRBGGGG";
            }

            // round width and height down to even values
            width = ((BufferedImage) modelData[1]).getWidth();
            height = ((BufferedImage) modelData[1]).getHeight();
            width = (width & 1) == 1 ? --width : width;
            height = (height & 1) == 1 ? --height : height;

            final WritableRaster inputRaster = ((BufferedImage) modelData[1]).getRaster();
            // The mosaic raster and the chosen layout go to the converter, which yields the
            // WritableRaster that becomes the three-band image in slot 1.
            MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(inputRaster, inputCFAStr);
            ThreadPools.monochromePool.submit(cfaConverter);
            while (!cfaConverter.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    cfaConverter.cancel(true);
                    cfaConverter = null;
                    return null;
                }
                // Conversion progress is mapped to 25 + 0.4 p, so p = 100 reports 65.
                setProgress((int) (25 + 0.4 * cfaConverter.getProgress()));
            }
            WritableRaster outputRaster = null;
            try {
                // outputRaster stays null if get() fails, but each catch cancels the worker, and
                // the check below then returns before the raster is used.
                outputRaster = (WritableRaster) cfaConverter.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ErrorLogger.log(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException ex) {
                cancel(true);
            }
            cfaConverter = null;
            if (isCancelled()) return null;

            // Slot 1 is cleared before the conversion so the single-band image is no longer
            // referenced from modelData while the new one is built.
            modelData[1] = null;
            // outputRaster is also kept in the local variable because the demosaic stage below is
            // given that raster, not slot 1; slot 3 records the new colour model as "RGB".
            modelData[1] = RasterConverter.convert(outputRaster);
            modelData[3] = "RGB";
            if (isCancelled()) return null;
            setProgress(45);

            // margins [left, right, top, bottom] cropped from the image
            int[] cropInsets = new int[4];
            int cropLeft;
            int cropRight;
            int cropTop;
            int cropBottom;
            // Margins come from the Bayer or the xtrans default table according to the xtrans
            // flag; processing type 4 halves each with integer division, so a margin of 5 becomes
            // 2, while type 0 and every other type use the full margins.
            if (!xtrans) {
                if (processingType.equals(AstroPixelProcessor.processingTypes[0])) {
                    cropInsets[0] = cropLeft = AstroPixelProcessor.defaultCropMarginsBayer[0];
                    cropInsets[1] = cropRight = AstroPixelProcessor.defaultCropMarginsBayer[1];
                    cropInsets[2] = cropTop = AstroPixelProcessor.defaultCropMarginsBayer[2];
                    cropInsets[3] = cropBottom = AstroPixelProcessor.defaultCropMarginsBayer[3];
                } else if (processingType.equals(AstroPixelProcessor.processingTypes[4])) {
                    cropInsets[0] = cropLeft = AstroPixelProcessor.defaultCropMarginsBayer[0] / 2;
                    cropInsets[1] = cropRight = AstroPixelProcessor.defaultCropMarginsBayer[1] / 2;
                    cropInsets[2] = cropTop = AstroPixelProcessor.defaultCropMarginsBayer[2] / 2;
                    cropInsets[3] = cropBottom = AstroPixelProcessor.defaultCropMarginsBayer[3] / 2;
                } else {
                    cropInsets[0] = cropLeft = AstroPixelProcessor.defaultCropMarginsBayer[0];
                    cropInsets[1] = cropRight = AstroPixelProcessor.defaultCropMarginsBayer[1];
                    cropInsets[2] = cropTop = AstroPixelProcessor.defaultCropMarginsBayer[2];
                    cropInsets[3] = cropBottom = AstroPixelProcessor.defaultCropMarginsBayer[3];
                }
            } else {
                if (processingType.equals(AstroPixelProcessor.processingTypes[0])) {
                    cropInsets[0] = cropLeft = AstroPixelProcessor.defaultCropMarginsXtrans[0];
                    cropInsets[1] = cropRight = AstroPixelProcessor.defaultCropMarginsXtrans[1];
                    cropInsets[2] = cropTop = AstroPixelProcessor.defaultCropMarginsXtrans[2];
                    cropInsets[3] = cropBottom = AstroPixelProcessor.defaultCropMarginsXtrans[3];
                } else if (processingType.equals(AstroPixelProcessor.processingTypes[4])) {
                    cropInsets[0] = cropLeft = AstroPixelProcessor.defaultCropMarginsXtrans[0] / 2;
                    cropInsets[1] = cropRight = AstroPixelProcessor.defaultCropMarginsXtrans[1] / 2;
                    cropInsets[2] = cropTop = AstroPixelProcessor.defaultCropMarginsXtrans[2] / 2;
                    cropInsets[3] = cropBottom = AstroPixelProcessor.defaultCropMarginsXtrans[3] / 2;
                } else {
                    cropInsets[0] = cropLeft = AstroPixelProcessor.defaultCropMarginsXtrans[0];
                    cropInsets[1] = cropRight = AstroPixelProcessor.defaultCropMarginsXtrans[1];
                    cropInsets[2] = cropTop = AstroPixelProcessor.defaultCropMarginsXtrans[2];
                    cropInsets[3] = cropBottom = AstroPixelProcessor.defaultCropMarginsXtrans[3];
                }
            }
            // Slot 15 holds the crop margins before calibration, while the frame is still
            // uncropped, and is written again after the crop below.
            modelData[15] = cropInsets;

            // Apply calibration images if any exist
            if ((applyDark | applyFlat | applyBias | applyDarkFlat | applyCosmetic | applyHotPixel | applyBackground)) {
                // Calibration and channel scaling run on the three-band mosaic before demosaicing,
                // with the same arguments as on the other path.
                LightFrameCalibrator lightFrameCalibration = new LightFrameCalibrator(modelData, darkStack, flatStack, biasStack,
                        darkFlatStack, cosmeticMap, hotPixelMap, backgroundMap,
                        normalizeMode, keepCalibrationData, calibrationSettings, processingType,
                        (Double) modelData[18], (Double) modelData[17],
                        dateSeconds, applyCosmetic, allColorsCosmeticCode, applyHotPixel, hotPixelSigmas, applyBackground, backgroundPolyDeg, 1.0);
                ThreadPools.lightCalibrationPool.submit(lightFrameCalibration);
                while (!lightFrameCalibration.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        lightFrameCalibration.cancel(true);
                        lightFrameCalibration = null;
                        return null;
                    }
                }
                try {
                    lightFrameCalibration.get();
                    if (keepCalibrationData) modelData[42] = lightFrameCalibration.getResult();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.log(ex, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                }
                lightFrameCalibration = null;
                if (isCancelled()) {
                    return null;
                }
            }
            // multiply channels and neutralize background
            ChannelMultiplierWorker multiplyChannels = new ChannelMultiplierWorker(modelData, redBlueMultipliers,
                    redMultiplier, greenMultiplier, blueMultiplier);
            // Channel multipliers are applied after calibration and before demosaicing; only
            // completion and failure of this stage are checked.
            ThreadPools.channelPool.submit(multiplyChannels);
            while (!multiplyChannels.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    multiplyChannels.cancel(true);
                    multiplyChannels = null;
                    return null;
                }
            }
            try {
                multiplyChannels.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ErrorLogger.log(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException ex) {
                cancel(true);
            }
            multiplyChannels = null;
            if (isCancelled()) return null;
            setProgress(65);

            // Demosaicing is given outputRaster, the chosen layout and the xtrans flag, with its
            // third and sixth arguments passed as false; its get() value is discarded and only
            // completion or failure is checked.
            DemosaicWorker demosaicWorker = new DemosaicWorker(outputRaster, processingType, inputCFAStr, false, xtrans, false);
            ThreadPools.demosaicPool.submit(demosaicWorker);
            while (!demosaicWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    demosaicWorker.cancel(true);
                    demosaicWorker = null;
                    return null;
                }
            }
            try {
                demosaicWorker.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ErrorLogger.log(ex, new String("DemosaicRaster"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException ex) {
                cancel(true);
            }
            demosaicWorker = null;
            if (isCancelled()) return null;

            // Output size is the image size less both margins, e.g. a 6000 x 4000 image with every
            // margin 16 gives 5968 x 3968. getSubimage throws if the margins exceed the image, and
            // the returned image shares its pixel data with the uncropped one.
            final int outputWidth = ((BufferedImage) modelData[1]).getWidth() - cropLeft - cropRight;
            final int outputHeight = ((BufferedImage) modelData[1]).getHeight() - cropTop - cropBottom;
            final BufferedImage nearestInput = ((BufferedImage) modelData[1]).getSubimage(cropLeft, cropTop, outputWidth, outputHeight);
            modelData[1] = nearestInput;
            modelData[15] = cropInsets;
            // Slot 21 receives the cropped width and height as an int pair.
            modelData[21] = new int[]{outputWidth, outputHeight};
            if (isCancelled()) return null;
            setProgress(70);
            // Extract output channels
            if (processingType.equals(AstroPixelProcessor.processingTypes[5]) || processingType.equals(AstroPixelProcessor.processingTypes[7]) ||
                    processingType.equals(AstroPixelProcessor.processingTypes[9]) ||
                    processingType.equals(AstroPixelProcessor.processingTypes[12]) ||
                    processingType.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
                    processingType.equals("Ha-OIII Extract H-alpha Bayer Drizzle"
                    )) {
                // The processing type decides which channels remain: index 0 alone, index 2 alone,
                // indices 1 and 2, or ChannelSelector's form without indices; a type that matches
                // none of these keeps all three channels. Each selection returns a new array that
                // replaces modelData.
                modelData = ChannelSelector.select(modelData, 0);
            } else if (processingType.equals(AstroPixelProcessor.processingTypes[6]) ||
                    processingType.equals("Hydrogen Beta Bayer Drizzle"
                    )) {
                modelData = ChannelSelector.select(modelData, 2);
            } else if (processingType.equals(AstroPixelProcessor.processingTypes[8]) ||
                    processingType.equals(AstroPixelProcessor.processingTypes[13]) ||
                    processingType.equals("Oxygen III Bayer Drizzle") ||
                    processingType.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
                modelData = ChannelSelector.select(modelData, 1, 2);
            } else if (processingType.equals(AstroPixelProcessor.processingTypes[11]) || processingType.equals("Ha-OIII Mono Bayer Drizzle")) {
                modelData = ChannelSelector.select(modelData);
            }

            if (isCancelled()) return null;
            setProgress(75);

            // Processing type 0 without resampleAllChannels rebuilds slot 1 through
            // CfaImageCreator from the demosaiced, cropped image before normalization and
            // registration.
            if (processingType.equals(AstroPixelProcessor.processingTypes[0]) && !resampleAllChannels) {
                CfaImageCreator createCFA = new CfaImageCreator((BufferedImage) modelData[1]);
                ThreadPools.cfaPool.submit(createCFA);
                while (!createCFA.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // An interrupted sleep here cancels the creator and returns null at once.
                        createCFA.cancel(true);
                        createCFA = null;
                        return null;
                    }
                    // Creator progress is mapped to 75 + 0.05 p, which reaches 80 at p = 100.
                    setProgress((int) (75 + 0.05 * createCFA.getProgress()));
                }
                try {
                    modelData[1] = createCFA.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.log(ex, new String("CFAImageCreator"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                }
                createCFA = null;
                if (isCancelled()) return null;
            }
            if (isCancelled()) return null;
            setProgress(80);

            // ------------------------------------------------------------------------------------------------
            // normalize
            if (normalizerSettings != null) {// normalizer settings are in Object[]
                // Same normalize-or-neutralize choice as on the direct path, now on the cropped
                // and channel-selected image, with progress mapped to 80 + 0.05 p.
                ImageNormalizerWorker imageNormalizerTask = new ImageNormalizerWorker(modelData,
                        (Boolean) normalizerSettings[3], (Object[][]) normalizerSettings[0],
                        normalizerCoeffs, intensityCoeffs, normalizeBackground, false, null, null, 0, 0, 0.0);
                ThreadPools.normalizerPool.submit(imageNormalizerTask);
                while (!imageNormalizerTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        imageNormalizerTask.cancel(true);
                        imageNormalizerTask = null;
                        return null;
                    }
                    setProgress((int) (80 + 0.05 * imageNormalizerTask.getProgress()));
                }
                try {
                    modelData = (Object[]) imageNormalizerTask.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.log(ex, new String("ImageNormalizer"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                }
                imageNormalizerTask = null;
                if (isCancelled()) return null;
            } else {
                if (normalizerSettings == null & normalizeBackground) {
                    BackgroundNeutralizerWorker neutralizeBackground = new BackgroundNeutralizerWorker(modelData);
                    ThreadPools.neutralizerPool.submit(neutralizeBackground);
                    while (!neutralizeBackground.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                        }
                        if (isCancelled()) {
                            neutralizeBackground.cancel(true);
                            neutralizeBackground = null;
                            return null;
                        }
                        setProgress((int) (80 + 0.05 * neutralizeBackground.getProgress()));
                    }
                    try {
                        // The neutralizer's returned array replaces modelData, as on the direct
                        // path.
                        modelData = (Object[]) neutralizeBackground.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorLogger.log(ex, new String("BackgroundNeutralizerWorker"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                    }
                    neutralizeBackground = null;
                    if (isCancelled()) return null;
                }
            }
            if (isCancelled()) return null;
            setProgress(85);

            // register light images
            if (alignImage) {
                if (starField != null) {
                    // Registration works as on the direct path, with progress squeezed into 85 +
                    // 0.14 p, which reaches 99 at p = 100; this local alignImage again shadows the
                    // boolean field inside the block.
                    AlignAndResampleWorker alignImage = new AlignAndResampleWorker(modelData,
                            starField, normalizerCoeffs, alignTranslateRotateScale,
                            alignPixelRatio, alignTriEquilateral,
                            alignThreshold, resampleType,
                            resampleAllChannels, boostFinalImage,
                            neutralizeLognormalBkg, applyBoost,
                            saveRegisteredDarks, saveRegisteredFlats, saveRegisteredBias,
                            false, -1, saveBackgroundMap,
                            outputMode);
                    ThreadPools.alignPool.submit(alignImage);
                    while (!alignImage.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            alignImage.cancel(true);
                            alignImage = null;
                            return null;
                        }
                        setProgress((int) (85 + 0.14 * alignImage.getProgress()));
                    }
                    try {
                        modelData = (Object[]) alignImage.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ErrorLogger.log(ex, new String("AlignAndResampler"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                    }
                    alignImage = null;
                    if (isCancelled()) return null;
                }
            }

        }

        // Both paths end here with the source file in slot 16; callers receive the array the last
        // stage produced, which may differ from the one the run started with.
        modelData[16] = inputFile;
        setProgress(100);
        return modelData;
    }

    /**
     * Background entry point; it only delegates, so its result is the processImage array, or null
     * when the run stopped early.
     */
    @Override
    public Object doInBackground() {
        return processImage();
    }


} // ImageProcessWorker
