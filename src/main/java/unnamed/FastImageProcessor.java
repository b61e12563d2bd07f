/*
 * Converts one raw camera file into the Object[] model this worker returns. This is a shorter path
 * than FullImageProcessor, with no CFA normalization, demosaic worker, binning or alignment step.
 * processImage drives one converter instance through open, metadata read, unpack and image
 * building, and stores each result in a fixed slot of the inherited modelData array. Heavier steps
 * run as tasks on ThreadPools executors while this thread polls them every millisecond: black
 * subtraction, light-frame calibration, normalization or neutralization, and CFA image creation.
 * Between steps it checks isCancelled and raises setProgress from 1 to 100, and every early exit
 * frees the converter and returns null.
 */
package unnamed;

import com.dalrivio.rawConversion.LibRawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Adds no fields of its own; the settings and the modelData array it fills all come from
 * ImageViewer.
 */
public class FastImageProcessor extends ImageViewer
{
    /**
     * Passes every argument to the ImageViewer constructor in the same order, so this parameter
     * list must stay in step with that signature.
     */
    public FastImageProcessor(File a_file_, double val_l, double val_q, double val_w,
                              boolean def_build, String calPath, String lightPreset, boolean drzFact, boolean drzHfCor, boolean drzRmAb,
                              File provBias, String biasFactor_, boolean useBiasFact, File provDrks, String darkFactor_, boolean useDarkFact,
                              File provFlat, String flatNorm, boolean useFlatNorm, File provOffs, String usOffset, boolean useOffset_,
                              Object[][][] pars, int piter, Object[] imgT, String oclPath_, String distCal_,
                              boolean useCosSub_, boolean useNeueutraliz_, boolean neuIn_remOut_, double bgRedSc, double bgBlueSc,
                              String devName_, boolean usePedVal, String pedBiasV, String pedDarkV, String pedFlatV, String pedOffV,
                              String sigPedV, boolean useDither, double lightImbalance, String preRuleIndexOut, boolean useCustBias,
                              double[] custBias, boolean conPlsCl, double[][] plsClSettings, double[][] h_frLimits, boolean devFlick,
                              double eps_Fl, boolean devCos, double std_Cos, boolean devPed, double std_Ped)
    {
        super(a_file_, val_l, val_q, val_w, def_build, calPath, lightPreset, drzFact, drzHfCor, drzRmAb, provBias,
              biasFactor_, useBiasFact, provDrks, darkFactor_, useDarkFact, provFlat,
              flatNorm, useFlatNorm, provOffs, usOffset, useOffset_, pars, piter, imgT, oclPath_,
              distCal_, useCosSub_, useNeueutraliz_, neuIn_remOut_, bgRedSc, bgBlueSc, devName_, usePedVal,
              pedBiasV, pedDarkV, pedFlatV, pedOffV, sigPedV, useDither, lightImbalance, preRuleIndexOut,
              useCustBias, custBias, conPlsCl, plsClSettings, h_frLimits, devFlick, eps_Fl, devCos, std_Cos, devPed, std_Ped);
    }

    /**
     * Returns the filled modelData, or null when the task was cancelled or a step failed. Failures
     * are reported or logged and then turned into cancellation with cancel(true), so callers see
     * one outcome for both. The returned array can differ from the starting one, because the
     * normalizer and neutralizer results replace modelData.
     */
    @Override
    public Object[] processImage()
    {
        if (isCancelled())
            return null;
        else
        {
            // Slot 2 holds 1 until the color count overwrites it further down, so an early exit
            // leaves this value behind.
            modelData[2] = 1;

            this.setProgress(1);

            LibRawConverter io = new LibRawConverter();

            // The open result is not read here; getOpenResult below decides whether to go on,
            // after the image info has already been stored.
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

            // A nonzero result stops the run: the error is reported, the input and converter are
            // freed, and the task is cancelled before null is returned.
            int r = io.getOpenResult();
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

            // The second flag is false on this path, while FullImageProcessor passes true; the
            // same split appears in the last argument of unpack.
            io.setOptions(false, false);

            try {
                modelData[21] = io.readExifData();
            } catch (IOException ex) {
                // An EXIF read failure is reported with a fixed error code rather than a converter
                // result.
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

            r = io.unpack(fileStack, false, false);

            // The input is closed before the unpack result is checked, so from here on every
            // cleanup frees the raster and the converter instead of closing the input.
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
                this.setProgress(45);

            // Multipliers must be computed before they are fetched. The array goes to slot 4, and
            // on this path element 0 is never reset.
            io.computeChannelMultipliers();

            double[] channelMultipliers = io.getChannelMultipliers();

            modelData[4] = channelMultipliers;

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(52);

            // A black level of 0 skips subtraction; any other value goes to
            // SubtractBlackFromCFAPixels together with the current CFA raster.
            r = io.getBlackLevel();
            if (r != 0) {
                SubtractBlackFromCFAPixels blackSub = new SubtractBlackFromCFAPixels(io.getRaster(),r);
                ThreadPools.rasterExecutor.submit(blackSub);
                // Polls every millisecond. An interrupted sleep is ignored, and cancellation is
                // caught by the next isCancelled check, which cancels the subtask and frees the
                // converter.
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
                // res stays null if get fails, but every catch calls cancel(true), and the
                // isCancelled check below keeps a null raster from reaching setRaster.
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
                this.setProgress(58);

            // Slot 23 gets 2^16 - 1 = 65535.0, the largest 16-bit sample value.
            modelData[23] = Math.pow(2.0, 16.0) - 1.0;

            // The non-short-circuit | evaluates every flag but gives the same result as ||, so
            // calibration runs when any one of the seven options is on.
            if (frameBias | frameDark | frameFlat | frameOffset | cosThresh | pedBias | ditherFlat) {
                // create color raster from cfa raster
                modelData[15] = io.createColorRaster(algorithm, false);

                // convert color raster to buffered image
                io.createImage();

                // The calibrator reaches the image through modelData, so slot 1 must hold it
                // before the calibrator is built.
                modelData[1] = io.getImage();

                // Gets a fixed 1.0 where the full path passes channelMultipliers[0], because this
                // path never normalizes CFA pixels. Slots 18 and 17 must hold Double values.
                LightFrameCalibrator lfc = new LightFrameCalibrator(modelData, bias, dark, bias_ds, dark_ds,
                        flat, norm, ratioB2D, dirSet, importLight, doCalibBatch,
                        algorithm, (Double)modelData[18], (Double)modelData[17], inputLightList, cosThresh,
                        doNorm, pedBias, doNormBias, ditherFlat, normFactor, 1.0);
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
                    // The future's value is not used. The calibration result is read from the
                    // calibrator itself and lands in slot 42 only when importLight is set.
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

                // Slot 1 goes back to the converter, so whatever image the calibrator left there
                // becomes io's image.
                if (isCancelled())
                    {io.releaseRaster(); io.release(); return null;}
                else
                    io.setImage((BufferedImage)modelData[1]);

            }

            modelData[50] = io.getChannelMaximum();

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(75);

            // The image and color raster are rebuilt on every run, so when calibration ran, slots
            // 15 and 1 are replaced here.
            io.createImage();

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(77);

            modelData[15] = io.createColorRaster(algorithm, false);

            if (isCancelled())
                {io.releaseRaster(); io.release(); return null;}
            else
                this.setProgress(80);

            modelData[1] = io.getImage();

            // An import normalization entry wins over neutralization. Element 3 must be a Boolean
            // and element 0 an Object[][], or the casts throw.
            if (importNorm != null) {
                ImageNormalizerWorker ins = new ImageNormalizerWorker(modelData, (Boolean)importNorm[3], (Object[][])importNorm[0], importDem,
                                                                      hdr, neutralize, false, null, null, 0, 0, 0.0);
                ThreadPools.normalizerExecutor.submit(ins);
                while (!ins.isDone()) {
                    // Here an interrupted sleep, not isCancelled, ends the wait early. Progress
                    // maps onto 80 to 86; for example, a worker value of 50 gives 80 + 3 = 83.
                    try {Thread.sleep(1);} catch (InterruptedException e) {ins.cancel(true);ins=null;io.releaseRaster();io.release();return null;}
                    this.setProgress((int)(80.0+ins.getProgress()*0.06));
                }
                // On success the whole modelData array is replaced by the normalizer's result. On
                // failure the old array stays and the task is cancelled.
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
            else if (importNorm == null & neutralize) {
                // Runs only when no normalization import is set and neutralize is on. Progress
                // spans 80 to 90; a worker value of 100 gives 80 + 10 = 90.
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
                    this.setProgress((int)(80.0+neu.getProgress()*0.1));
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
                this.setProgress(90);

            // Every successful run ends by turning the image in slot 1 into a CFA image. An
            // interrupted sleep ends the wait early, and a worker value of 100 gives 90 + 8 = 98.
            CFAImageCreator cfa = new CFAImageCreator((BufferedImage)modelData[1]);
            ThreadPools.cfaExecutor.submit(cfa);
            while (!cfa.isDone()) {
                try {Thread.sleep(1);} catch (InterruptedException e) {cfa.cancel(true);cfa=null;io.releaseRaster();io.release();return null;}
                this.setProgress((int)(90.0+cfa.getProgress()*0.08));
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

            // The raster is freed before the converter, the same order every exit after unpack
            // uses.
            io.releaseRaster();
            io.release();

            // Slot 16 records the source file only on success.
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
