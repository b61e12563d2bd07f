/*
 * Converts one raw camera file into the Object[] model this worker returns, carrying the raw CFA
 * data through to a demosaiced, corrected image. processImage steps one converter instance through
 * open, metadata, unpack, black subtraction, optional light-frame calibration, CFA normalization,
 * demosaicing, RGB conversion, optional 2x2 binning and corrections, filling slots of the
 * inherited modelData array as it goes. It then picks channels by debayer algorithm, may build a
 * CFA image, normalizes or neutralizes the background, frees the converter, and finally may align
 * and resample against drzRef. Raster work runs on ThreadPools executors that are polled every
 * millisecond. Cancellation is checked between steps, and any exit returns null.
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
 * Like FastImageProcessor, it adds no fields and reads all settings and modelData from
 * ImageViewer.
 */
public class FullImageProcessor extends ImageViewer
{
    /**
     * Forwards every argument to the ImageViewer constructor unchanged and in order, so the
     * parameter list must match that signature.
     */
    public FullImageProcessor(File a_file_, double l_num, double q_num, double w_num,
                              boolean def_build, String calPath, String lightPreset, boolean drzFact, boolean drzHfCor, boolean drzRmAb, File provBias,
                              String biasFactor_, boolean useBiasFact, File provDrks, String darkFactor_, boolean useDarkFact, File provFlat,
                              String flatNorm, boolean useFlatNorm, File provOffs, String usOffset, boolean useOffset_, Object[][][] pars, int piter,
                              Object[] imgT, String oclPath_, String distCal_, boolean useCosSub_, boolean useNeueutraliz_, boolean neuIn_remOut_,
                              double bgRedSc, double bgBlueSc, String devName_, boolean usePedVal, String pedBiasV, String pedDarkV,
                              String pedFlatV, String pedOffV, String sigPedV, boolean useDither, double lightImbalance,
                              String preRuleIndexOut, boolean useCustBias, double[] custBias, boolean conPlsCl, double[][] plsClSettings,
                              double[][] h_frLimits, boolean devFlick, double eps_Fl, boolean devCos, double std_Cos, boolean devPed, double std_Ped)
    {
        super(a_file_, l_num, q_num, w_num, def_build, calPath, lightPreset, drzFact, drzHfCor, drzRmAb, provBias,
              biasFactor_, useBiasFact, provDrks, darkFactor_, useDarkFact, provFlat,
              flatNorm, useFlatNorm, provOffs, usOffset, useOffset_, pars, piter, imgT, oclPath_,
              distCal_, useCosSub_, useNeueutraliz_, neuIn_remOut_, bgRedSc, bgBlueSc, devName_, usePedVal,
              pedBiasV, pedDarkV, pedFlatV, pedOffV, sigPedV, useDither, lightImbalance, preRuleIndexOut,
              useCustBias, custBias, conPlsCl, plsClSettings, h_frLimits, devFlick, eps_Fl, devCos, std_Cos, devPed, std_Ped);
    }

    /**
     * Returns the finished modelData or null. Errors are reported or logged and turned into
     * cancellation with cancel(true). The returned array may not be the starting one, since
     * channel selection, the normalizer, the neutralizer and the aligner each assign a new value
     * to modelData.
     */
    @Override
    public Object[] processImage()
    {
        if (isCancelled())
            return null;
        else
        {
            // Slot 2 holds 1 until the color count replaces it below, so an early exit leaves 1
            // there.
            modelData[2] = 1;

            this.setProgress(1);

            LibRawConverter io = new LibRawConverter();

            io.open(inputFile);

            if (isCancelled())
                {io.closeInput(); io.release(); return null;}
            else
                this.setProgress(5);

            modelData[0] = io.getImageInfo();

            if (isCancelled())
                {io.closeInput(); io.release(); return null;}
            else
                this.setProgress(10);

            int r = io.getOpenResult();
            // A nonzero open result is reported, the input and converter are freed, and the task
            // is cancelled before returning null.
            if (r != 0) {
                ErrorReporter.reportLibRawError(inputFile, r, false);
                io.closeInput();
                io.release();
                this.cancel(true);
                if (isCancelled())
                    return null;
                else
                    return null;
            }

            // The last flag is true here and in unpack below, where the fast path passes false to
            // both.
            io.setOptions(false, true);

            try {
                modelData[21] = io.readExifData();
            } catch (IOException ex) {
                // An EXIF failure is reported with a fixed code, not a converter result.
                ErrorReporter.reportLibRawError(inputFile, 50, false);
                io.closeInput();
                io.release();
                this.cancel(true);
                if (isCancelled())
                    return null;
                else
                    return null;
            }

            modelData[17] = io.getExposureTime();

            modelData[18] = io.getIsoSpeed();

            modelData[19] = io.getCameraName();

            modelData[20] = io.getTimestamp();

            modelData[22] = io.getSensorTemperature();

            if (isCancelled())
                {io.closeInput(); io.release(); return null;}
            else
                this.setProgress(13);

            modelData[3] = io.getColorDescription();

            if (isCancelled())
                {io.closeInput(); io.release(); return null;}
            else
                this.setProgress(15);

            modelData[2] = io.getColorCount();

            if (isCancelled())
                {io.closeInput(); io.release(); return null;}

            r = io.unpack(fileStack, false, true);

            // The input is closed before the unpack result is checked, so the failure branch and
            // every later exit free the raster and converter instead of closing the input.
            io.closeInput();

            if (r != 0) {
                ErrorReporter.reportUnpackError(r, inputFile);
                io.releaseRaster();
                io.release();
                this.cancel(true);
                if (isCancelled())
                    return null;
                else
                    return null;
            }

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(30);

            // Parameters are set after unpack and before the multipliers are computed.
            // normalization is passed again to NormalizeCFAPixels below.
            io.setProcessingParameters(pattern, lum, mix, normalization);

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(35);

            // channelMultipliers is the very array stored in modelData[4]. Calibration and CFA
            // normalization below both read element 0, and afterwards it is reset to 1.0.
            io.computeChannelMultipliers();

            double[] channelMultipliers = io.getChannelMultipliers();

            modelData[4] = channelMultipliers;

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(40);

            r = io.getBlackLevel();
            // A black level of 0 skips subtraction; otherwise the current CFA raster and the level
            // go to SubtractBlackFromCFAPixels.
            if (r != 0) {
                SubtractBlackFromCFAPixels blackSub = new SubtractBlackFromCFAPixels(io.getRaster(),r);
                ThreadPools.rasterExecutor.submit(blackSub);
                // Polls every millisecond. An interrupted sleep is ignored, and the isCancelled
                // check cancels the subtask and frees the converter.
                while (!blackSub.isDone()) {
                    try {Thread.sleep(1);} catch (InterruptedException e) {}
                    if (this.isCancelled()) {
                        blackSub.cancel(true);
                        blackSub = null;
                        io.releaseRaster();
                        io.release();
                        return null;
                    }
                }
                // res stays null if get fails, but each catch calls cancel(true), and the check
                // below keeps a null raster from being installed.
                WritableRaster res = null;
                try {
                    res = blackSub.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("SubtractBlackFromCFAPixels"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                blackSub = null;

                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
                else
                    io.setRaster(res);

                res = null;
            }

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(45);

            // Slot 23 gets 2^16 - 1 = 65535.0, the largest 16-bit sample value.
            modelData[23] = Math.pow(2.0, 16.0) - 1.0;

            // calibrate frame
            if (frameBias || frameDark || frameFlat || frameOffset || cosThresh || pedBias || ditherFlat) {
                // create rgb raster from cfa raster
                modelData[15] = io.createColorRaster(algorithm, false);

                // convert rgb raster to buffered image
                io.createImage();

                // save rgb buffered image
                modelData[1] = io.getImage();

                // Runs only when at least one calibration option is set. The color raster and
                // image built just above from the CFA raster travel inside modelData, and
                // afterwards modelData[1] is handed back to io. Slots 18 and 17 must hold Double
                // values or these casts throw. Element 0 of channelMultipliers is still the unreset
                // multiplier here.
                LightFrameCalibrator lfc = new LightFrameCalibrator(modelData, bias, dark, bias_ds, dark_ds,
                        flat, norm, ratioB2D, dirSet, importLight, doCalibBatch,
                        algorithm, (Double)modelData[18], (Double)modelData[17], inputLightList, cosThresh,
                        doNorm, pedBias, doNormBias, ditherFlat, normFactor, channelMultipliers[0]);
                // The calibrator runs on its own executor while this thread waits. Interrupted
                // sleeps are ignored, and only isCancelled ends the wait.
                ThreadPools.calibrationExecutor.submit(lfc);

                while (!lfc.isDone()) {
                    try {Thread.sleep(1);} catch (InterruptedException e) {}
                    if (this.isCancelled()) {
                        lfc.cancel(true);
                        lfc = null;
                        io.releaseRaster();
                        io.release();
                        return null;
                    }
                }

                try {
                    // The future's value is discarded. The calibration result is read from the
                    // calibrator and stored in slot 42 only when importLight is set.
                    lfc.get();

                    if (importLight)
                        modelData[42] = lfc.getCalibrationResult();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("LightFrameCalibration"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                lfc = null;

                // Slot 1 goes back to the converter, so the image the calibrator left there
                // becomes io's current image.
                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
                else
                    io.setImage((BufferedImage)modelData[1]);
            }

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(55);

            // darkOrBias is true only when a bias or dark frame is in use. It reaches the
            // normalizer together with the file's black levels.
            boolean darkOrBias = false;
            if (frameBias || frameDark)
                darkOrBias = true;

            // modelData[49] must already hold a Double. channelMultipliers[0] is still the camera
            // value at this point.
            NormalizeCFAPixels cfaCal = new NormalizeCFAPixels(io.getRaster(), io.getFilterPattern(), io.getChannelMaximum(),
                    io.getWhiteLevel(), normalization, darkOrBias, io.getBlackLevels(), (Double)modelData[49], channelMultipliers[0]);
            // Normalization runs on every full run, calibrated or not, and works on the raster
            // left after black subtraction.
            ThreadPools.rasterExecutor.submit(cfaCal);
            while (!cfaCal.isDone()) {
                try {Thread.sleep(1);} catch (InterruptedException e) {}
                if (isCancelled()) {
                    cfaCal.cancel(true);
                    cfaCal = null;
                    io.releaseRaster();
                    io.release();
                    return null;
                }
            }
            // cfaCalRas stays null on failure, but every catch cancels the task, so the check
            // below returns before setRaster can receive it.
            WritableRaster cfaCalRas = null;
            try {
                cfaCalRas = cfaCal.get();
            } catch (InterruptedException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                ErrorLogger.logException(ex, new String("NormalizeCFAPixels"));
                this.cancel(true);
            } catch (CancellationException ca) {this.cancel(true);}
            cfaCal = null;

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                io.setRaster(cfaCalRas);

            cfaCalRas=null;

            // Element 0 is reset only after both the calibrator and NormalizeCFAPixels have taken
            // its camera value; for example, 2.0 there becomes 1.0, and the other elements are
            // left as computed.
            channelMultipliers[0] = 1.0;
            modelData[4] = channelMultipliers;

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(60);

            // Demosaicing reads io.getRaster(), so it must follow the setRaster that installed the
            // normalized raster.
            DemosaicWorker demosaic = new DemosaicWorker(io.getRaster(), algorithm, io.getFilterPattern(),
                    false, io.getChannelMaximum(), io.isHalfSize());
            ThreadPools.rasterExecutor.submit(demosaic);
            while (!demosaic.isDone()) {
                try {Thread.sleep(1);} catch (InterruptedException e) {}
                if (isCancelled()) {
                    demosaic.cancel(true);
                    demosaic = null;
                    io.releaseRaster();
                    io.release();
                    return null;
                }
            }
            // rgbRas stays null if get fails; the cancellation check below returns before it could
            // be installed.
            WritableRaster rgbRas = null;
            try {
                rgbRas = demosaic.get();
            } catch (InterruptedException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                ErrorLogger.logException(ex, new String("DemosaicRaster"));
                this.cancel(true);
            } catch (CancellationException ca) {this.cancel(true);}
            demosaic = null;

            // Slot 50 is filled once the demosaic has finished and before its raster is installed.
            modelData[50] = io.getChannelMaximum();

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                io.setRaster(rgbRas);

            rgbRas=null;

            // convertToRgb runs only after the demosaiced raster has been installed.
            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                io.convertToRgb();

            // Binning happens only when the converter is in half-size mode and the algorithm
            // equals entry 4 of debayerAlgorithms. Any other combination keeps the raster
            // unbinned.
            if (io.isHalfSize() && algorithm.equals(AstroPixelProcessor.debayerAlgorithms[4])) {
                // software 2x2 binning of the image
                SoftwareBinner binner = new SoftwareBinner(io.getRaster());
                // Like the other raster steps, the binner is polled every millisecond, and its
                // result replaces the raster only if the task was not cancelled.
                ThreadPools.binningExecutor.submit(binner);
                while (!binner.isDone()) {
                    try {Thread.sleep(1);} catch (InterruptedException e) {}
                    if (isCancelled()) {
                        binner.cancel(true);
                        binner = null;
                        io.releaseRaster();
                        io.release();
                        return null;
                    }
                }
                WritableRaster binRas = null;
                try {
                    binRas = binner.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("softwareBinning2x2"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                binner = null;

                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
                else
                    io.setRaster(binRas);
                binRas=null;
            }

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(65);

            // Corrections apply to the final raster, after any binning and before the image is
            // built from it.
            io.applyCorrections();

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(66);

            io.createImage();

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(68);

            // Here createColorRaster gets true, where the calibration block above and the fast
            // path pass false.
            modelData[15] = io.createColorRaster(algorithm, true);

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(69);

            modelData[1] = io.getImage();

            // Algorithms equal to entries 5, 7, 9 or 12 of debayerAlgorithms, or to the two named
            // Drizzle strings, take the else branch and keep only channel 0. All other algorithms
            // fall into the inner tests, and one that matches none of them leaves modelData
            // unchanged.
            if (!algorithm.equals(AstroPixelProcessor.debayerAlgorithms[5]) && !algorithm.equals(AstroPixelProcessor.debayerAlgorithms[7]) &&
                !algorithm.equals(AstroPixelProcessor.debayerAlgorithms[9]) && !algorithm.equals(AstroPixelProcessor.debayerAlgorithms[12]) &&
                !algorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") &&
                !algorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) {
                // For example, "Hydrogen Beta Bayer Drizzle" or entry 6 keeps channel 2. Entries 8
                // and 13 and the Oxygen III strings keep channels 1 and 2, and entry 11 or the
                // Ha-OIII Mono string goes to extractMono.
                if (algorithm.equals(AstroPixelProcessor.debayerAlgorithms[6]) ||
                    algorithm.equals("Hydrogen Beta Bayer Drizzle"))
                    modelData = ChannelSelector.extractChannel(modelData, 2);
                else if (algorithm.equals(AstroPixelProcessor.debayerAlgorithms[8]) ||
                         algorithm.equals(AstroPixelProcessor.debayerAlgorithms[13]) ||
                         algorithm.equals("Oxygen III Bayer Drizzle") ||
                         algorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
                    modelData = ChannelSelector.extractChannels(modelData, 1, 2);
                else if (algorithm.equals(AstroPixelProcessor.debayerAlgorithms[11]) ||
                         algorithm.equals("Ha-OIII Mono Bayer Drizzle"))
                    modelData = ChannelSelector.extractMono(modelData);
            }
            else
                modelData = ChannelSelector.extractChannel(modelData, 0);

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(70);

            // A CFA image is built only for entry 0 of debayerAlgorithms and only when preBfRaw is
            // false. Progress moves from 70 to at most 71, since 100 times 0.01 is 1.
            if (algorithm.equals(AstroPixelProcessor.debayerAlgorithms[0]) && !preBfRaw) {
                CFAImageCreator cfa = new CFAImageCreator((BufferedImage)modelData[1]);
                ThreadPools.cfaExecutor.submit(cfa);
                while (!cfa.isDone()) {
                    // An interrupted sleep, not isCancelled, ends this wait early and frees the
                    // converter.
                    try {Thread.sleep(1);} catch (InterruptedException e) {cfa.cancel(true);cfa=null;io.releaseRaster();io.release();return null;}
                    this.setProgress((int)(70.0+cfa.getProgress()*0.01));
                }
                try {
                    modelData[1] = cfa.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("CFAImageCreator"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                cfa = null;

                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
            }

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(71);

            // An import normalization entry takes precedence over neutralization. Element 3 must
            // be a Boolean and element 0 an Object[][]. Progress spans 71 to 73; a worker value of
            // 50 gives 72.
            if (importNorm != null) {
                ImageNormalizerWorker ins = new ImageNormalizerWorker(modelData, (Boolean)importNorm[3], (Object[][])importNorm[0], importDem,
                                                                      hdr, neutralize, false, null, null, 0, 0, 0.0);
                ThreadPools.normalizerExecutor.submit(ins);
                while (!ins.isDone()) {
                    try {Thread.sleep(1);} catch (InterruptedException e) {ins.cancel(true);ins=null;io.releaseRaster();io.release();return null;}
                    this.setProgress((int)(71.0+ins.getProgress()*0.02));
                }
                // On success modelData is replaced by the normalizer's array. On failure the old
                // one stays and the task is cancelled.
                try {modelData = (Object[])ins.get();} catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("ImageNormalizer"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                ins = null;

                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
            }
            else if (importNorm == null && neutralize) {
                // Runs only without a normalization import and with neutralize on. Its result
                // replaces modelData, with progress on the same 71 to 73 scale.
                BackgroundNeutralizerWorker neu = new BackgroundNeutralizerWorker(modelData);
                ThreadPools.neutralizerExecutor.submit(neu);
                while (!neu.isDone()) {
                    try {Thread.sleep(1);} catch (InterruptedException e) {}
                    if (isCancelled()) {
                        neu.cancel(true);
                        neu = null;
                        io.releaseRaster();
                        io.release();
                        return null;
                    }
                    this.setProgress((int)(71.0+neu.getProgress()*0.02));
                }
                try {
                    modelData = (Object[])neu.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("BackgroundNeutralizerWorker"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                neu = null;

                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
            }

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(73);

            // The converter is freed before alignment, which receives only modelData and settings.
            // After this point early exits return null without touching io.
            io.releaseRaster();
            io.release();

            if (isCancelled())
                return null;
            else
                this.setProgress(75);

            // Alignment runs only when addAlign is set and drzRef is non-null. Progress spans 75
            // to 99; a worker value of 100 gives 75 + 24 = 99.
            if (addAlign && drzRef != null) {
                AlignAndResampler align = new AlignAndResampler(modelData, drzRef, importDem, pixFrac, cropW, cropH, scaleF,
                        outputFormat, preBfRaw, kernelType, bit_depth, scaleExt, rmFrGaps, recDrzWet,
                        nbSampleRegionPixels, false, -1, nbStackedFrames_clone, importCrop);
                ThreadPools.alignExecutor.submit(align);
                while (!align.isDone()) {
                    // An interrupted sleep cancels the aligner and returns null; no converter
                    // release is needed because io is already freed.
                    try {Thread.sleep(1);} catch (InterruptedException e) {align.cancel(true);align=null;return null;}
                    this.setProgress((int)(75.0+align.getProgress()*0.24));
                }
                // On success the aligner's array replaces modelData. On failure the task is
                // cancelled and the check below returns null.
                try {modelData = (Object[])align.get();} catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ErrorLogger.logException(ex, new String("AlignAndResampler"));
                    this.cancel(true);
                } catch (CancellationException ca) {this.cancel(true);}
                align=null;

                if (isCancelled())
                    return null;
            }

            // Slot 16 records the source file only when every step succeeded.
            modelData[16] = this.inputFile;

            this.setProgress(100);

            return modelData;
        }
    }

    /**
     * Runs processImage and returns its array, or null, as the task result.
     */
    @Override
    public Object doInBackground() {return this.processImage();}
}
