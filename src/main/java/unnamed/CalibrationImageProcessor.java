/*
 * Loads one image file (the metadata reader is told it is a JPEG image) and runs it through
 * calibration, channel scaling, optional normalization or background neutralization, and optional
 * alignment. Every step reads and writes the shared results array inherited from ModelApplier, and
 * several steps replace that array with the one their worker returns. A multi-band or non-Bayer
 * image takes the colour path. A single-band Bayer image takes the CFA path instead: it is spread
 * to three bands, given crop margins, demosaiced, cropped, reduced to the channels the debayer
 * mode asks for, and optionally rebuilt as a CFA image. Each worker is submitted to its own pool
 * in ThreadPools and polled here; any failure is logged and turned into cancellation, which makes
 * processImage return null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

/**
 * Calibration image processor for JPEG images, extending ModelApplier.
 *
 */
final class CalibrationImageProcessor extends ModelApplier {

    /**
     * Calibration image processor constructor.
     *
     */
    public CalibrationImageProcessor
    (
        File imageFile,
        double inExposureSeconds,
        double inCurrentISO,
        double inFNumber,
        boolean autoStretch,
        String dateObsTime,
        String cameraMake,
        boolean biasGrid,
        boolean darkGrid,
        boolean flatGrid,
        File darkFile,
        String darkName,
        boolean useDark,
        File flatFile,
        String flatName,
        boolean useFlat,
        File biasFile,
        String biasName,
        boolean useBias,
        File offsetFile,
        String offsetName,
        boolean useOffset,
        Object[][][] normalizeParams,
        int normalizeParamsIndex,
        Object[] outputImageArray,
        String outputImageName,
        String outputImagePath,
        boolean keepOpen,
        boolean outputImageIsTemporary,
        boolean makeMasterDark,
        double specificExposure,
        double specificTemperature,
        String masterImageName,
        boolean rawCFAOutput,
        String bayerPattern,
        String masterSaveName,
        String masterSavePath,
        String masterSaveFormat,
        String filterName,
        boolean overrideBayer,
        double pixelSize,
        String instrument,
        boolean useChannelMultipliers,
        double[] channelMultipliers,
        boolean useCorrectionMatrices,
        double[][] correctionMatrix,
        double[][] inverseCorrectionMatrix,
        boolean useRedMultiplier,
        double redMultiplier,
        boolean useGreenMultiplier,
        double greenMultiplier,
        boolean useBlueMultiplier,
        double blueMultiplier
    )
    {
        // Hands every argument on unchanged to ModelApplier; this class adds no state of its own,
        // so fields read later such as darkPath, useDefectMap, referenceData or alignTarget are
        // all inherited.
        super(imageFile, inExposureSeconds, inCurrentISO, inFNumber, autoStretch,
                dateObsTime, cameraMake, biasGrid, darkGrid, flatGrid, darkFile,
                darkName, useDark, flatFile, flatName, useFlat,
                biasFile, biasName, useBias, offsetFile, offsetName, useOffset,
                normalizeParams, normalizeParamsIndex, outputImageArray, outputImageName,
                outputImagePath, keepOpen, outputImageIsTemporary, makeMasterDark,
                specificExposure, specificTemperature, masterImageName, rawCFAOutput,
                bayerPattern, masterSaveName, masterSavePath, masterSaveFormat, filterName,
                overrideBayer, pixelSize, instrument, useChannelMultipliers, channelMultipliers,
                useCorrectionMatrices, correctionMatrix, inverseCorrectionMatrix, useRedMultiplier,
                redMultiplier, useGreenMultiplier, greenMultiplier, useBlueMultiplier, blueMultiplier
            );
    }

    /**
     * Process an image.
     *
     * @return The processed image.
     */
    @Override
    public Object[] processImage()
    {
        // Progress starts at 5 before any work, and cancellation is checked before the file is
        // touched so a run cancelled early does no I/O.
        setProgress(5);
        if (isCancelled())
            {
                return null;
            }
        //Read the saved image and extract properties
        ImageMetadataReader imageMetadataReader;
        //Image properties values are stored in an array of Objects
        imageMetadataReader = new ImageMetadataReader();
        // Metadata fills fixed slots of results: 0 header, 2 format description, 17 exposure, 18
        // gain, 19 timestamp, 20 camera model, 21 dimensions, 22 Bayer pattern. Slots 17 and 18
        // are later cast to Double when a LightFrameCalibrator is built, so any other non-null
        // type there would throw ClassCastException.
        imageMetadataReader.read(imageFile, "JPEG image");
        results[0] = imageMetadataReader.getHeader();
        results[2] = imageMetadataReader.getFormatDescription();
        results[17] = imageMetadataReader.getExposure();
        results[18] = imageMetadataReader.getGain();
        results[19] = imageMetadataReader.getTimestamp();
        results[20] = imageMetadataReader.getCameraModel();
        results[21] = imageMetadataReader.getDimensions();
        results[22] = imageMetadataReader.getBayerPattern();
        // The reader is disposed and its reference dropped before the pixel data is decoded, so
        // both are not held at the same time.
        imageMetadataReader.dispose();
        imageMetadataReader = null;
        //Read the image
        try {
            // ImageIO.read returns null rather than throwing when no registered reader can decode
            // the file; turning that into an IOException lets both failures share one
            // log-and-cancel path.
            results[1] = ImageIO.read(imageFile);
            if (results[1] == null) {
                throw new IOException("No image reader for " + imageFile);
            }
        }
        catch (final IOException e) {
            ErrorLogger.log(e, new String("ImageIO.read"));
            // A failed read leaves slot 1 null or unset, so this cancellation must be seen by the
            // check below before the BufferedImage cast.
            this.cancel(true);
        }
        if (isCancelled())
            {
                return null;
            }
        //The number of bands decides between the colour path and the CFA path
        int nbBands;
        // Band count of the decoded raster, e.g. 3 for a normal colour JPEG and 1 for a grey or
        // raw CFA frame.
        nbBands = ((BufferedImage) results[1]).getRaster().getNumBands();
        final double maxPixelValue;
        // Computed from the whole results array after the image and metadata are in place, and
        // stored in slot 23 before any worker runs.
        maxPixelValue = StatisticsUtils.computeMaxPixelValue(results);
        //Store max pixel value
        results[23] = maxPixelValue;
        // Non-short-circuit operators evaluate both sides, which is harmless here because neither
        // has side effects. The else-if below is this condition's exact complement, so exactly one
        // branch runs: a 3-band image comes here even when isBayer is true, and a 1-band image
        // comes here when isBayer is false.
        if (!isBayer | (nbBands > 1))
        {
            // The colour path crops nothing; slot 15 holds margins ordered left, right, top,
            // bottom, as the CFA path's crop reads them.
            final int[] outputPadding = {0, 0, 0, 0};
            results[15] = outputPadding;
            //Apply calibration
            if (useDark | useFlat | useBias | useOffset | useDefectMap | useCosmeticFix | useVignetteFix)
                {
                    // Built only when at least one of the seven calibration flags is set; it
                    // receives the whole results array plus gain from slot 18 and exposure from
                    // slot 17 in that argument order.
                    LightFrameCalibrator dc;
                    dc = new LightFrameCalibrator(
                                results, darkPath, darkName, flatPath, flatName, biasPath, biasName,
                                offsetPath, offsetName, keepCalibrationResult, calibrationOptions,
                                debayerMode, (Double) results[18], (Double) results[17],
                                cosmeticPath, useDefectMap, cosmeticName, useCosmeticFix, vignettePath, useVignetteFix, vignetteName, 1.0
                            );
                    // The Future returned by submit is ignored; the worker object itself is
                    // polled, waited on and cancelled below.
                    ThreadPools.calibrationPool.submit(dc);
                    // Polls every 1 ms without reporting progress. An interrupt during sleep is
                    // ignored because the loop checks isCancelled on each pass; when this task is
                    // cancelled, the worker is cancelled with interruption and the method returns
                    // null at once.
                    while (!dc.isDone())
                        {
                            try {
                                Thread.sleep(1L);
                            }
                            catch (final InterruptedException e) {
                                // ignored, cancellation is checked below
                            }
                            if (isCancelled())
                                {
                                    dc.cancel(true);
                                    dc = null;
                                    return null;
                                }
                        }
                    try {
                        // The return value is discarded; get only waits for the worker and
                        // rethrows any failure it hit as ExecutionException. Slot 42 receives the
                        // calibration result only when keepCalibrationResult is set.
                        dc.get();
                        if (keepCalibrationResult) {
                            results[42] = dc.getCalibrationResult();
                        }
                    }
                    catch (final InterruptedException e) {
                        // Each failure type becomes cancellation of this task, so the isCancelled
                        // check after the try returns null instead of running later steps on a
                        // half-calibrated image.
                        this.cancel(true);
                    }
                    catch (final ExecutionException e) {
                        ErrorLogger.log(e, new String("LightFrameCalibration"));
                        this.cancel(true);
                    }
                    catch (final CancellationException e) {
                        this.cancel(true);
                    }
                    finally {
                        // Dropping the reference in finally happens on success and failure alike.
                        dc = null;
                    }
                    if (isCancelled())
                        {
                            return null;
                        }
                }
            
            // Apply the channel multipliers
            ChannelMultiplierWorker cm;
            // Channel scaling runs unconditionally on this path; it is handed the
            // channelMultipliers array and the three per-channel values, and none of the use flags
            // is checked here.
            cm = new ChannelMultiplierWorker(results, channelMultipliers, redMultiplier, greenMultiplier, blueMultiplier);
            ThreadPools.channelMultiplierPool.submit(cm);
            // Same polling contract as the calibration loop: 1 ms sleeps, interrupts ignored,
            // cancellation checked each pass, no progress updates.
            while (!cm.isDone())
                {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException e) {
                        // ignored, cancellation is checked below
                    }
                    if (isCancelled())
                        {
                            cm.cancel(true);
                            cm = null;
                            return null;
                        }
                }
            try {
                // Like the calibrator, the multiplier's return value is discarded; only completion
                // and failure matter here.
                cm.get();
            }
            catch (final InterruptedException e) {
                this.cancel(true);
            }
            catch (final ExecutionException e){
                ErrorLogger.log(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                this.cancel(true);
            }
            catch (final CancellationException e) {
                this.cancel(true);
            }
            finally
            {
                cm = null;
            }
            if (isCancelled())
                {
                    return null;
                }
            
            if (isCancelled())
                {
                    return null;
                }
            
            // Progress jumps from 5 to 65 once calibration and channel scaling are done.
            setProgress(65);
            
            // Slot 15 is written again with the zero margins before normalization reads results.
            results[15] = outputPadding;
            
            ImageNormalizerWorker infw;
    
            // Normalization takes precedence: when parameters exist, the neutralizeBackground flag
            // is passed into the normalizer rather than running the separate neutralizer. Index 3
            // must hold a Boolean and index 0 an Object[][] table, or the casts throw.
            if (normalizeParams != null)
            {
                // Only results, the two parameter entries, referenceData, filterName and
                // neutralizeBackground vary; the remaining arguments are fixed values.
                infw = new ImageNormalizerWorker(
                        results,
                        (Boolean) normalizeParams[3],
                        (Object[][]) normalizeParams[0],
                        referenceData,
                        filterName,
                        neutralizeBackground,
                        false,
                        null,
                        null,
                        0,
                        0,
                        0.0
                    );
                ThreadPools.normalizerPool.submit(infw);
                // Unlike the earlier loops, this one does not check isCancelled; it waits for the
                // normalizer to finish unless the thread is interrupted, in which case it cancels
                // the worker and returns null immediately.
                while (!infw.isDone())
                    {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (final InterruptedException interruptedException) {
                            infw.cancel(true);
                            infw = null;
                            return null;
                        }
                        // Maps worker progress into 65 to 72, assuming it reports 0 to 100: e.g.
                        // 50 gives 65 + 3.5 = 68.5, truncated to 68.
                        setProgress((int)(65.0 + infw.getProgress() * 0.07));
                    }
                try {
                    // The normalizer's returned array replaces results, so later steps and the
                    // final return see its output. If get throws, results keeps the previous array
                    // but the task is cancelled and returns null below.
                    results = (Object[]) infw.get();
                }
                catch (final InterruptedException e) {
                    this.cancel(true);
                }
                catch (final ExecutionException e) {
                    ErrorLogger.log(e, new String("ImageNormalizer"));
                    this.cancel(true);
                }
                catch (final CancellationException e) {
                    this.cancel(true);
                }
                finally
                {
                    infw = null;
                }
                if (isCancelled())
                    {
                        return null;
                    }
            }
            else if ((normalizeParams == null) & neutralizeBackground)
            {
                // Reached only when there are no normalization parameters and neutralizeBackground
                // is set; with neither, the image passes on unchanged.
                BackgroundNeutralizerWorker bn;
                bn = new BackgroundNeutralizerWorker(results);
                ThreadPools.backgroundNeutralizerPool.submit(bn);
                // Polls like the calibration loop but also reports progress in the same 65 to 72
                // band as normalization, since only one of the two runs.
                while (!bn.isDone())
                    {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (final InterruptedException e) {
                            // ignored, cancellation is checked below
                        }
                        if (isCancelled())
                            {
                                bn.cancel(true);
                                bn = null;
                                return null;
                            }
                        setProgress((int)(65.0 + bn.getProgress() * 0.07));
                    }
                try {
                    // The neutralizer's returned array replaces results, as with the normalizer.
                    results = (Object[]) bn.get();
                }
                catch (final InterruptedException e) {
                    this.cancel(true);
                }
                catch (final ExecutionException e) {
                    ErrorLogger.log(e, new String("BackgroundNeutralizerWorker"));
                    this.cancel(true);
                }
                catch (final CancellationException e) {
                    this.cancel(true);
                }
                finally {
                    bn = null;
                }
                if (isCancelled())
                    {
                        return null;
                    }
            }
            
            if (isCancelled())
                {
                    return null;
                }
            
            // Fixed 73 marks the end of normalization whether or not a worker ran.
            setProgress(73);
            
            // Alignment needs both the doAlign flag and a non-null target; otherwise results are
            // returned as they stand.
            if (doAlign && (alignTarget != null))
                {
                    AlignAndResampleWorker airw;
                    // The alignment settings are inherited fields passed straight through,
                    // together with rawCFAOutput and the fixed values false and -1.
                    airw = new AlignAndResampleWorker(
                            results, alignTarget, referenceData, alignDx, alignDy, alignScale,
                            alignMethod, alignOffset, rawCFAOutput, alignParamA, alignParamB,
                            alignParamC, alignFlagM, alignParamD, alignParamE, false, -1, alignParamF, alignParamG
                        );
                    ThreadPools.alignPool.submit(airw);
                    // Like the normalizer loop, an interrupt cancels the worker and returns null,
                    // and isCancelled is not checked inside the loop.
                    while (!airw.isDone())
                        {
                            try {
                                Thread.sleep(1L);
                            }
                            catch (final InterruptedException e) {
                                airw.cancel(true);
                                airw = null;
                                return null;
                            }
                            // Maps worker progress into 75 to 99: e.g. 100 gives 75 + 24 = 99,
                            // leaving 100 for the end of the method.
                            setProgress((int)(75.0 + airw.getProgress() * 0.24));
                        }
                    try {
                        // The aligned array replaces results before the source file is recorded in
                        // slot 16.
                        results = (Object[]) airw.get();
                    }
                    catch (final InterruptedException e) {
                        this.cancel(true);
                    }
                    catch (final ExecutionException e) {
                        ErrorLogger.log(e, new String("AlignAndResampler"));
                        this.cancel(true);
                    }
                    catch (final CancellationException e) {
                        this.cancel(true);
                    }
                    finally {
                        airw = null;
                    }
                    if (isCancelled())
                        {
                            return null;
                        }
                }
        
        }
        else if (isBayer & (nbBands == 1))
        {
            // Defaults used when neither the metadata nor the user setting names a known pattern:
            // RGGB with the adaptive demosaic off.
            String pattern = "RGGB";
            boolean doAdaptative = false;
            // A missing metadata pattern is treated as "yes", which marks the frame as Bayer but
            // keeps the RGGB default.
            if (results[22] == null) {
                results[22] = "yes";
            }
            String filter = "";
            filter = (String)results[22];
            // The four 2x2 names set only the pattern; the three 16-character names also turn the
            // adaptive mode on. Any other string leaves pattern and doAdaptative as they were.
            if (filter.equals("yes")) {
                isBayer = true;
            }
            else if (filter.equals("RGGB")) {
                isBayer = true;
                pattern = "RGGB";
            }
            else if (filter.equals("GBRG")) {
                isBayer = true;
                pattern = "GBRG";
            }
            else if (filter.equals("BGGR")) {
                isBayer = true;
                pattern = "BGGR";
            }
            else if (filter.equals("GRBG")) {
                isBayer = true;
                pattern = "GRBG";
            }
            else if (filter.equals("RBGGGGBRGGGGRBGG")) {
                isBayer = true;
                pattern = "RBGGGGBRGGGGRBGG";
                doAdaptative = true;
            }
            else if (filter.equals("GBRGGBGRBGGRGBRG")) {
                isBayer = true;
                pattern = "GBRGGBGRBGGRGBRG";
                doAdaptative = true;
            }
            else if (filter.equals("GGGGBRGGGGRBGGGG")) {
                isBayer = true;
                pattern = "GGGGBRGGGGRBGGGG";
                doAdaptative = true;
            }
            // The user's bayerPattern is applied after the metadata pattern, so a recognised user
            // value replaces the metadata choice. An unrecognised value changes nothing, and a
            // null one throws NullPointerException at equals.
            if (this.bayerPattern.equals("RGGB")) {
                pattern = "RGGB";
            }
            else if (this.bayerPattern.equals("GBRG")) {
                pattern = "GBRG";
            }
            else if (this.bayerPattern.equals("BGGR")) {
                pattern = "BGGR";
            }
            else if (this.bayerPattern.equals("GRBG")) {
                pattern = "GRBG";
            }
            else if (this.bayerPattern.equals("RBGGGGBRGGGGRBGG")) {
                pattern = "RBGGGGBRGGGGRBGG";
                doAdaptative = true;
            }
            else if (this.bayerPattern.equals("GBRGGBGRBGGRGBRG")) {
                pattern = "GBRGGBGRBGGRGBRG";
                doAdaptative = true;
            }
            else if (this.bayerPattern.equals("GGGGBRGGGGRBGGGG")) {
                pattern = "GGGGBRGGGGRBGGGG";
                doAdaptative = true;
            }
            int Width = ((BufferedImage) results[1]).getWidth();
            int Height = ((BufferedImage) results[1]).getHeight();
            if ((Width & 0x1) != 0x0) {
                --Width;
            }
            if ((Height & 0x1) != 0x0) {
                --Height;
            }
            // The single-band raster of the decoded image is handed to the converter together with
            // the resolved pattern; the converter's result replaces the local raster and becomes
            // the new image in slot 1.
            WritableRaster raster = ((BufferedImage) results[1]).getRaster();
            MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(raster, pattern);
            ThreadPools.cfaConversionPool.submit(cfaConverter);
            // Polls with cancellation checks like the calibration loop and maps converter progress
            // into 25 to 65: e.g. 50 gives 25 + 20 = 45.
            while (!cfaConverter.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (final InterruptedException ex) {}
                if (this.isCancelled()) {
                    cfaConverter.cancel(true);
                    cfaConverter = null;
                    return null;
                }
                this.setProgress((int)(25.0 + 0.4 * cfaConverter.getProgress()));
            }
            try {
                // There is no finally here; on failure raster still points at the original
                // single-band raster, but the cancellation check below returns before it is used.
                raster = (WritableRaster)cfaConverter.get();
            }
            catch (final InterruptedException ex2) {
                this.cancel(true);
            }
            catch (final ExecutionException e4) {
                ErrorLogger.log(e4, "ConvertMonochromeCFAToThreeBandedRaster");
                this.cancel(true);
            }
            catch (final CancellationException ex3) {
                this.cancel(true);
            }
            cfaConverter = null;
            if (this.isCancelled()) {
                return null;
            }
            // Slot 1 is cleared before the converted image is built, then slot 3 is set to RGB to
            // describe the three-band result.
            results[1] = null;
            results[1] = RasterConverter.toBufferedImage(raster);
            results[3] = "RGB";
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(45);
            // Crop margins, ordered left, right, top, bottom, default to none and are chosen next.
            // Non-adaptive patterns use cfaCropMargins and adaptive ones use
            // extendedCfaCropMargins, in both cases halved only for debayerModes[4]. With integer
            // division, margins of {8, 8, 7, 7} in that mode give {4, 4, 3, 3}.
            int[] outputArea = { 0, 0, 0, 0 };
            if (!doAdaptative) {
                // For a non-adaptive pattern, mode 0 and any mode other than 4 both end up with
                // the full cfaCropMargins.
                if (!debayerMode.equals(AstroPixelProcessor.debayerModes[0])) {
                    if (debayerMode.equals(AstroPixelProcessor.debayerModes[4])) {
                        outputArea = new int[] { AstroPixelProcessor.cfaCropMargins[0] / 2, AstroPixelProcessor.cfaCropMargins[1] / 2, AstroPixelProcessor.cfaCropMargins[2] / 2, AstroPixelProcessor.cfaCropMargins[3] / 2 };
                    }
                    else {
                        outputArea = new int[] { AstroPixelProcessor.cfaCropMargins[0], AstroPixelProcessor.cfaCropMargins[1], AstroPixelProcessor.cfaCropMargins[2], AstroPixelProcessor.cfaCropMargins[3] };
                    }
                }
                else {
                    outputArea = new int[] { AstroPixelProcessor.cfaCropMargins[0], AstroPixelProcessor.cfaCropMargins[1], AstroPixelProcessor.cfaCropMargins[2], AstroPixelProcessor.cfaCropMargins[3] };
                }
            }
            else if (debayerMode.equals(AstroPixelProcessor.debayerModes[0])) {
                outputArea = new int[] { AstroPixelProcessor.extendedCfaCropMargins[0], AstroPixelProcessor.extendedCfaCropMargins[1], AstroPixelProcessor.extendedCfaCropMargins[2], AstroPixelProcessor.extendedCfaCropMargins[3] };
            }
            else if (debayerMode.equals(AstroPixelProcessor.debayerModes[4])) {
                outputArea = new int[] { AstroPixelProcessor.extendedCfaCropMargins[0] / 2, AstroPixelProcessor.extendedCfaCropMargins[1] / 2, AstroPixelProcessor.extendedCfaCropMargins[2] / 2, AstroPixelProcessor.extendedCfaCropMargins[3] / 2 };
            }
            else {
                outputArea = new int[] { AstroPixelProcessor.extendedCfaCropMargins[0], AstroPixelProcessor.extendedCfaCropMargins[1], AstroPixelProcessor.extendedCfaCropMargins[2], AstroPixelProcessor.extendedCfaCropMargins[3] };
            }
            // Margins are stored in slot 15 before calibration runs, so every later step sees the
            // CFA crop.
            results[15] = outputArea;
            // Same seven-flag test and same calibrator arguments as on the colour path, but now
            // applied to the three-band image built from the CFA data.
            if (useDark | useFlat | useBias | useOffset | useDefectMap | useCosmeticFix | useVignetteFix) {
                LightFrameCalibrator dc = new LightFrameCalibrator(results, darkPath, darkName, flatPath, flatName, biasPath, biasName, offsetPath, offsetName, keepCalibrationResult, calibrationOptions, debayerMode, (Double) results[18], (Double) results[17], cosmeticPath, useDefectMap, cosmeticName, useCosmeticFix, vignettePath, useVignetteFix, vignetteName, 1.0);
                ThreadPools.calibrationPool.submit(dc);
                // 1 ms polling with cancellation checks and no progress updates; the worker
                // reference is cleared after the try instead of in a finally block.
                while (!dc.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException ex4) {}
                    if (this.isCancelled()) {
                        dc.cancel(true);
                        dc = null;
                        return null;
                    }
                }
                try {
                    dc.get();
                    if (keepCalibrationResult) {
                        results[42] = dc.getCalibrationResult();
                    }
                }
                catch (final InterruptedException ex5) {
                    this.cancel(true);
                }
                catch (final ExecutionException e5) {
                    ErrorLogger.log(e5, "LightFrameCalibration");
                    this.cancel(true);
                }
                catch (final CancellationException ex6) {
                    this.cancel(true);
                }
                dc = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            // Channel scaling again runs on every CFA frame, before demosaicing, with the same
            // inputs as on the colour path.
            ChannelMultiplierWorker cm3 = new ChannelMultiplierWorker(results, channelMultipliers, this.redMultiplier, this.greenMultiplier, this.blueMultiplier);
            ThreadPools.channelMultiplierPool.submit(cm3);
            while (!cm3.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (final InterruptedException ex7) {}
                if (this.isCancelled()) {
                    cm3.cancel(true);
                    cm3 = null;
                    return null;
                }
            }
            try {
                cm3.get();
            }
            catch (final InterruptedException ex8) {
                this.cancel(true);
            }
            catch (final ExecutionException e6) {
                ErrorLogger.log(e6, "ImageObjectApplyChannelMultiplerWorker");
                this.cancel(true);
            }
            catch (final CancellationException ex9) {
                this.cancel(true);
            }
            finally {
                cm3 = null;
            }
            if (this.isCancelled()) {
                return null;
            }
            // Progress is set to 65 before demosaicing.
            this.setProgress(65);
            if (this.isCancelled()) {
                return null;
            }
            // Demosaics the converted raster using the debayer mode, the resolved pattern and the
            // adaptive flag; the three other flags are fixed at false.
            DemosaicWorker dw = new DemosaicWorker(raster, debayerMode, pattern, false, doAdaptative, false);
            ThreadPools.demosaicPool.submit(dw);
            // Polled with the same 1 ms sleep and cancellation contract as the other CFA steps.
            while (!dw.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (final InterruptedException ex10) {}
                if (this.isCancelled()) {
                    dw.cancel(true);
                    dw = null;
                    return null;
                }
            }
            try {
                raster = (WritableRaster)dw.get();
            }
            catch (final InterruptedException ex11) {
                this.cancel(true);
            }
            catch (final ExecutionException e7) {
                ErrorLogger.log(e7, "DemosaicRaster");
                this.cancel(true);
            }
            catch (final CancellationException ex12) {
                this.cancel(true);
            }
            dw = null;
            if (this.isCancelled()) {
                return null;
            }
            // Cropped size is the full size minus both margins on each axis: a 6000 x 4000 image
            // with margins {8, 8, 8, 8} gives 5984 x 3984, taken from (8, 8). getSubimage throws
            // RasterFormatException if the margins exceed the image.
            Width = ((BufferedImage)results[1]).getWidth() - outputArea[0] - outputArea[1];
            Height = ((BufferedImage)results[1]).getHeight() - outputArea[2] - outputArea[3];
            results[1] = ((BufferedImage)results[1]).getSubimage(outputArea[0], outputArea[2], Width, Height);
            results[15] = outputArea;
            outputArea = null;
            // Slot 21 now holds the cropped size, replacing the dimensions read from the metadata.
            results[21] = new int[] { Width, Height };
            outputArea = null;
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(70);
            // Some debayer modes keep only channel 0, some only channel 2, some merge channels 1
            // and 2, and some convert to monochrome. Both indexed entries of debayerModes and
            // literal mode names are matched, and any other mode keeps all channels.
            if (debayerMode.equals(AstroPixelProcessor.debayerModes[5]) || debayerMode.equals(AstroPixelProcessor.debayerModes[7]) || debayerMode.equals(AstroPixelProcessor.debayerModes[9]) || debayerMode.equals(AstroPixelProcessor.debayerModes[12]) || debayerMode.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || debayerMode.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) {
                results = ChannelSelector.keepChannel(results, 0);
            }
            else if (debayerMode.equals(AstroPixelProcessor.debayerModes[6]) || debayerMode.equals("Hydrogen Beta Bayer Drizzle")) {
                results = ChannelSelector.keepChannel(results, 2);
            }
            else if (debayerMode.equals(AstroPixelProcessor.debayerModes[8]) || debayerMode.equals(AstroPixelProcessor.debayerModes[13]) || debayerMode.equals("Oxygen III Bayer Drizzle") || debayerMode.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
                results = ChannelSelector.mergeChannels(results, 1, 2);
            }
            else if (debayerMode.equals(AstroPixelProcessor.debayerModes[11]) || debayerMode.equals("Ha-OIII Mono Bayer Drizzle")) {
                results = ChannelSelector.toMonochrome(results);
            }
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(75);
            // Rebuilt as a CFA image only for debayerModes[0] when raw CFA output is off; the
            // worker's image replaces slot 1, with progress mapped into 75 to 80.
            if (debayerMode.equals(AstroPixelProcessor.debayerModes[0]) && !this.rawCFAOutput) {
                CfaImageCreator ccf = new CfaImageCreator((BufferedImage)results[1]);
                ThreadPools.cfaImagePool.submit(ccf);
                // An interrupt here cancels the worker and returns null immediately; isCancelled
                // is not polled inside this loop.
                while (!ccf.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException ex13) {
                        ccf.cancel(true);
                        ccf = null;
                        return null;
                    }
                    this.setProgress((int)(75.0 + ccf.getProgress() * 0.05));
                }
                try {
                    results[1] = ccf.get();
                }
                catch (final InterruptedException ex14) {
                    this.cancel(true);
                }
                catch (final ExecutionException e8) {
                    ErrorLogger.log(e8, "CFAImageCreator");
                    this.cancel(true);
                }
                catch (final CancellationException ex15) {
                    this.cancel(true);
                }
                ccf = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            // Normalization and neutralization repeat the colour path's rules, now on the cropped
            // and channel-selected image, with progress limited to 80 to 85.
            this.setProgress(80);
            ImageNormalizerWorker infw2;
            if (this.normalizeParams != null) {
                infw2 = new ImageNormalizerWorker(results, (Boolean) this.normalizeParams[3], (Object[][])this.normalizeParams[0], this.referenceData, this.filterName, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
                ThreadPools.normalizerPool.submit(infw2);
                while (!infw2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException ex16) {
                        infw2.cancel(true);
                        infw2 = null;
                        return null;
                    }
                    // e.g. normalizer progress 60 gives 80 + 3 = 83.
                    this.setProgress((int)(80.0 + infw2.getProgress() * 0.05));
                }
                try {
                    results = (Object[])infw2.get();
                }
                catch (final InterruptedException ex17) {
                    this.cancel(true);
                }
                catch (final ExecutionException e9) {
                    ErrorLogger.log(e9, "ImageNormalizer");
                    this.cancel(true);
                }
                catch (final CancellationException ex18) {
                    this.cancel(true);
                }
                infw2 = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            else if ((this.normalizeParams == null) & this.neutralizeBackground) {
                BackgroundNeutralizerWorker bn2 = new BackgroundNeutralizerWorker(results);
                ThreadPools.backgroundNeutralizerPool.submit(bn2);
                while (!bn2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException ex19) {}
                    if (this.isCancelled()) {
                        bn2.cancel(true);
                        bn2 = null;
                        return null;
                    }
                    // Same 80 to 85 band as the normalizer, since only one of the two runs.
                    this.setProgress((int)(80.0 + bn2.getProgress() * 0.05));
                }
                try {
                    results = (Object[])bn2.get();
                }
                catch (final InterruptedException ex20) {
                    this.cancel(true);
                }
                catch (final ExecutionException e10) {
                    ErrorLogger.log(e10, "BackgroundNeutralizerWorker");
                    this.cancel(true);
                }
                catch (final CancellationException ex21) {
                    this.cancel(true);
                }
                bn2 = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(85);
            // Alignment uses the same inherited settings as on the colour path, with progress
            // mapped into 85 to 99: e.g. 100 gives 85 + 14 = 99.
            if (this.doAlign && this.alignTarget != null) {
                AlignAndResampleWorker airw2 = new AlignAndResampleWorker(results, this.alignTarget, this.referenceData, this.alignDx, this.alignDy, this.alignScale, this.alignMethod, this.alignOffset, this.rawCFAOutput, this.alignParamA, this.alignParamB, this.alignParamC, this.alignFlagM, this.alignParamD, this.alignParamE, false, -1, this.alignParamF, this.alignParamG);
                ThreadPools.alignPool.submit(airw2);
                while (!airw2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException ex22) {
                        airw2.cancel(true);
                        airw2 = null;
                        return null;
                    }
                    this.setProgress((int)(85.0 + airw2.getProgress() * 0.14));
                }
                try {
                    results = (Object[])airw2.get();
                }
                catch (final InterruptedException ex23) {
                    this.cancel(true);
                }
                catch (final ExecutionException e11) {
                    ErrorLogger.log(e11, "AlignAndResampler");
                    this.cancel(true);
                }
                catch (final CancellationException ex24) {
                    this.cancel(true);
                }
                airw2 = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
        }
        //Store the source image file
        results[16] = imageFile;
        // Both paths record the source file in slot 16 and finish at 100. The array returned may
        // be one a worker created rather than the one the method started with.
        setProgress(100);
        return results;
    }

    /**
     * Process an image.
     *
     * @return  The processed image.
     */
    @Override
    public Object doInBackground()
    {
        // Background entry point: returns processImage's array, or null when any step cancelled
        // the run.
        return processImage();
    }
    
}
