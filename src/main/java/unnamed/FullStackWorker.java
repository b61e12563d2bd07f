package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.RawFile;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * FullStackWorker.java
 * Runs full pipeline (RawFile -> CFAImage)
 */

final class FullStackWorker extends ModelApplier {
    //CONSTRUCTOR
    //PURPOSE: Constructor method of this class
    //RETURNS: Nothing
    public FullStackWorker(File I, double J, double K, double L, boolean M, String N, String Oa, boolean Pa, boolean Q, boolean R,
        File S, String T, boolean U, File V, String W, boolean X, File Y, String Z, boolean AA, File BB, String CC,
        boolean DD, Object[][][] EE, int FF, Object[] GG, String HH, String II, boolean JJ, boolean KK, boolean LL,
        double MM, double NN, String OO, boolean PP, String QQ, String RR, String SS, String TT, String UU, boolean VV,
        double WW, String XX, boolean YY, double[] ZZ, boolean A, double[][] B, double[][] C, boolean D, double E,
        boolean F, double G, boolean H, double Ia) {
        //Call super constructor
        super(I,J,K,L,M,N,Oa,Pa,Q,R,S,T,U,V,W,X,Y,Z,AA,BB,CC,DD,EE,FF,GG,HH,II,JJ,KK,LL,MM,NN,OO,PP,QQ,RR,SS,TT,UU,VV,WW,XX,
                YY,ZZ,A,B,C,D,E,F,G,H,Ia);
    }

    //runPipeline
    //PURPOSE: Runs full pipeline (RawFile -> CFAImage)
    //INPUTS: None
    //RETURNS: Object[] containing model data
    @Override
    public Object[] runPipeline() {
        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //SETUP LIGHTRAW MODEL
        results[2] = 1;
        // Progress starts at 1 before the file is opened, so a run cancelled this early still
        // shows it has begun.
        setProgress(1); //Progress = 1
        // If open throws IOException, it is logged and this task is cancelled. raw is closed in
        // the finally below on every way out before alignment, a cancellation included.
        RawFile raw = new RawFile(); //Create an instance of RawFile
        try
        {
        //Set raw file
        try { raw.open(inputPath); }
        catch(IOException e) { ErrorLogger.log(e,"OpenRawFile"); this.cancel(true); }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //READ METADATA
        setProgress(5); //Progress = 5
        // An IOException here is logged and cancels this task.
        try { results[0] = raw.readMetadata(); }
        catch (IOException e) { ErrorLogger.log(e,"ReadMetadata"); this.cancel(true); }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        setProgress(10); //Progress = 10

        //GET SETTINGS
        raw.readSettings(); //Enter settings into raw
        // results[17] and results[18] are later cast to Double for LightFrameCalibrator. getDarkId
        // and getExposureTime must therefore yield double values, or that cast throws
        // ClassCastException.
        results[17] = raw.getDarkId();
        results[18] = raw.getExposureTime();
        results[19] = raw.getIso();
        results[20] = raw.getAperture();
        results[21] = raw.getTemperature();
        results[22] = raw.getCameraLabel();

        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        setProgress(13); //Progress = 13
        //Verify CFA Camera
        results[3] = raw.isCfaCamera();
        if(this.isCancelled()) { return null; } //Stop if cancelled

        //GET MAXIMUM ALLOWED VALUE
        setProgress(15); //Progress = 15
        // This replaces the placeholder 1 put in results[2] at setup. Any return before this line
        // leaves that 1 in place.
        results[2] = raw.getMaxAllowedValue();

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //LOAD CALIBRATION FILES INTO MEMORY
        try { raw.loadCalibrationFiles(calibrationFiles, true); }
        catch (IOException e) { ErrorLogger.log(e,"LoadCalibrationFiles"); this.cancel(true); }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //CALIBRATE LIGHTFRAME
        setProgress(30); //Progress = 30
        //Calibrate frame
        raw.calibrate(masterPaths,masterB,masterC,outputPath);

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //CALCULATE COLOR MATRIX
        setProgress(35); //Progress = 35
        raw.calculateColorMatrix(false);
        // results[4] holds this same array object. The later write to normalizeOptions[0] is
        // therefore also seen through results[4].
        double[] normalizeOptions = raw.getNormalizeOptions();
        results[4] = normalizeOptions;

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //SUBTRACT BLACK
        setProgress(40); //Progress = 40
        //Get black value, apply only if non-zero
        int blackLevel = raw.getBlackLevel();
        // A black level of 0 skips the worker and leaves the raster unchanged.
        if(blackLevel!=0)
        {
            BlackLevelSubtractor subtractBlackWorker = new BlackLevelSubtractor(raw.getRaster(),
                    blackLevel);
            // The Future returned by submit is not kept. The loop below polls the worker itself
            // every 1ms and cancels it with interruption once this task is cancelled.
            ThreadPools.rasterPool.submit(subtractBlackWorker);
            //Wait for thread to finish, check every 1ms
            while(!subtractBlackWorker.isDone())
            {
                //Wait...
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                { }
                //Stop if cancelled
                if(this.isCancelled())
                {
                    //Cancel worker thread
                    subtractBlackWorker.cancel(true);
                    subtractBlackWorker = null;
                    return null;
                }
            }
            //Get results from thread
            WritableRaster newRaster = null;
            // Every failure path cancels this task, so the check below returns null before
            // setRaster can receive a null raster.
            try { newRaster = (WritableRaster) subtractBlackWorker.get(); }
            //Cancel if interrupted
            catch (InterruptedException e) { this.cancel(true); }
            //Log ExecutionException, cancel this task
            catch (ExecutionException e)
            {
                ErrorLogger.log(e,"SubtractBlackFromCFAPixels");
                this.cancel(true);
            }
            catch (CancellationException e) { this.cancel(true); }
            //Cleanup worker
            subtractBlackWorker = null;
            //Stop if cancelled
            if(this.isCancelled()) { return null; }
            //Set CFAImage with subtracted black
            raw.setRaster(newRaster);
            //Cleanup newRaster
            newRaster = null;
        }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        setProgress(45); //Progress = 45

        // 2^16 - 1 = 65535, the largest 16-bit sample value.
        results[23] = Math.pow(2.0, 16.0) - 1.0;

        //CALIBRATE LIGHTFRAME(S)
        //If has calibration frames
        if(hasDark | hasFlat | hasBias | hasCfa | hasLight1 | hasLight2 | hasLight3)
        {

            //Save LightRaw OrigImageRaster before calibration
            results[15] = raw.getOriginalRaster(processingMode,false);
            //Render image
            raw.renderImage();
            //Set calibration model
            results[1] = raw.getImage();
            // The worker is given the shared results array, and the calibrated image is read back
            // from results[1] after it finishes. Exposure time (results[18]) is passed before the
            // dark id (results[17]). The last argument is normalizeOptions[0] as read, because
            // CfaNormalizer has not run yet.
            LightFrameCalibrator calibrationWorker =
                new LightFrameCalibrator(results,lightDepth,lightArgA,lightArgB,lightArgC,lightArgD,lightArgE,lightArgF,
                        lightArgG,saveLightStack,lightArgH,processingMode,(Double)results[18],(Double)results[17],lightArgI,
                        hasLight1,lightArgJ,hasLight2,lightArgK,hasLight3,lightArgL,normalizeOptions[0]);
            ThreadPools.calibrationPool.submit(calibrationWorker);
            //Wait for thread to finish, check every 1ms
            while(!calibrationWorker.isDone())
            {
                //Wait...
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                { }
                //Stop if cancelled
                if(this.isCancelled())
                {
                    //Cancel worker thread
                    calibrationWorker.cancel(true);
                    calibrationWorker = null;
                    return null;
                }
            }
            //Get results from thread
            try
            {
                // The return value is unused. get() is called so that a failure inside the worker
                // is rethrown here as ExecutionException.
                calibrationWorker.get();
                // results[42] is filled only when saveLightStack is set; otherwise it keeps its
                // earlier value.
                if(saveLightStack) { results[42] = calibrationWorker.getResult(); }
            }
            catch (InterruptedException e) { this.cancel(true); }
            catch (ExecutionException e)
            {
                ErrorLogger.log(e,"LightFrameCalibration");
                this.cancel(true);
            }
            catch (CancellationException e) { this.cancel(true); }
            //Cleanup worker
            calibrationWorker = null;
            //Stop if cancelled
            if(this.isCancelled()) { return null; }

            //Send newly calibrated model to raw
            raw.setImage((BufferedImage)results[1]);

        }//End with Calibration frames

        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // Normalization runs after black subtraction and calibration and before demosaicing, so it
        // works on the raster still laid out by the CFA pattern. postProcessDark is true when a
        // dark or a flat is present. results[49] must hold a Double here, or the cast throws.
        setProgress(55);

        //NORMALIZE CFAIMAGE PIXELS
        boolean postProcessDark = (hasDark || hasFlat);
        //Create worker thread
        CfaNormalizer normalizeWorker = new
            CfaNormalizer(raw.getRaster(),
                raw.getCfaPattern(),false,raw.getChannelScale(),outputPath, postProcessDark,raw.getMaximumLevel(),(Double)results[49],normalizeOptions[0]);
        //Submit worker thread to pool for execution
        ThreadPools.rasterPool.submit(normalizeWorker);
        //Wait for thread to finish, check every 1ms
        while(!normalizeWorker.isDone())
        {
            //Wait...
            try { Thread.sleep(1); }
            catch (InterruptedException e)
            { }
            //Stop if cancelled
            if(this.isCancelled())
            {
                //Cancel worker thread
                normalizeWorker.cancel(true);
                normalizeWorker = null;
                return null;
            }
        }
        //Get results from thread
        WritableRaster newRaster = null;
        try
        {
            // On success the normalized raster replaces the one in raw. Any failure cancels this
            // task, so the check below returns first.
            newRaster = (WritableRaster) normalizeWorker.get();
        }
        //Cancel if interrupted
        catch (InterruptedException e) { this.cancel(true); }
        //Log ExecutionException, cancel this task
        catch (ExecutionException e)
        {
            ErrorLogger.log(e,"NormalizeCFAPixels");
            this.cancel(true);
        }
        catch (CancellationException e) { this.cancel(true); }
        //Cleanup worker
        normalizeWorker = null;
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        //Set CFAImage with normalized image
        raw.setRaster(newRaster);
        // Once CfaNormalizer has used normalizeOptions[0], the factor is set to 1.0 and the array
        // is stored in results[4] again.
        normalizeOptions[0] = 1.0;
        results[4] = normalizeOptions;
        //Cleanup newRaster
        newRaster = null;

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        // Demosaicing takes the raster left by normalization together with raw's CFA pattern. Its
        // result replaces the raster in raw.
        setProgress(60); //Progress = 60

        //DEMOSAIC RASTER
        //Create worker thread
        DemosaicWorker demosaicWorker =
            new DemosaicWorker(raw.getRaster(),
                processingMode,raw.getCfaPattern(),
                false,false,false);
        //Submit worker thread to pool for execution
        ThreadPools.rasterPool.submit(demosaicWorker);
        //Wait for thread to finish, check every 1ms
        while(!demosaicWorker.isDone())
        {
            //Wait...
            try { Thread.sleep(1); }
            catch (InterruptedException e) { }
            //Stop if cancelled
            if(this.isCancelled())
            {
                //Cancel worker thread
                demosaicWorker.cancel(true);
                demosaicWorker = null;
                return null;
            }
        }
        //Get demosaiced raster from thread
        WritableRaster demosaicedRaster = null;
        // A failure here cancels this task, so the raster in raw is never replaced by null.
        try { demosaicedRaster = (WritableRaster) demosaicWorker.get(); }
        //Cancel if interrupted
        catch (InterruptedException e) { this.cancel(true); }
        //Log ExecutionException, cancel this task
        catch (ExecutionException e)
        {
            ErrorLogger.log(e,"DemosaicRaster");
            this.cancel(true);
        }
        catch (CancellationException e) { this.cancel(true); }
        //Cleanup worker
        demosaicWorker = null;
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        //Set demosaiced raster
        raw.setRaster(demosaicedRaster);
        //Cleanup demosaicedRaster
        demosaicedRaster = null;

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //CALCULATE CHANNEL HISTOGRAMS
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // Histograms are computed from the demosaiced raster, before renderImage produces the
        // image read into results[1].
        setProgress(65); //Progress = 65
        //Calculate histograms
        raw.calculateHistograms();

        //RENDER IMAGE
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        setProgress(66); //Progress = 66
        //Render image
        raw.renderImage();

        //RENDER BUFFEREDIMAGE FROM DEMOSAICED DATA
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // When calibration ran, results[15] already holds a snapshot taken before calibration with
        // false. This overwrites it with one taken after demosaicing, with true.
        setProgress(68); //Progress = 68
        //Save LightRaw OrigImageRaster
        results[15] = raw.getOriginalRaster(processingMode, true);
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // results[1] now holds the demosaiced image, which remapChannels works on. Modes are
        // matched both by index into processingModes and by literal name strings, so renaming a
        // mode means updating both. Each remapChannels call's return value replaces results.
        setProgress(69); //Progress = 69
        //Get demosaiced image from raw
        results[1] = raw.getImage();

        //REMAP CHANNELS BY PROCESSING MODE
        if(processingMode.equals(AstroPixelProcessor.processingModes[5])          ||
                processingMode.equals(AstroPixelProcessor.processingModes[7])     ||
                processingMode.equals(AstroPixelProcessor.processingModes[9])     ||
                processingMode.equals(AstroPixelProcessor.processingModes[12])    ||
                processingMode.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
                processingMode.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
        {
            //Remap channels
            results = ModelUtils.remapChannels(results,0);
        }
        else  if(processingMode.equals(AstroPixelProcessor.processingModes[6]) ||
                processingMode.equals("Hydrogen Beta Bayer Drizzle"))
        {
            //Remap channels
            results = ModelUtils.remapChannels(results,2);
        }
        else if(processingMode.equals(AstroPixelProcessor.processingModes[8])      ||
                processingMode.equals(AstroPixelProcessor.processingModes[13])     ||
                processingMode.equals("Oxygen III Bayer Drizzle")   ||
                processingMode.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
        {
            //Remap channels
            results = ModelUtils.remapChannels(results,1,2);
        }
        else if(processingMode.equals(AstroPixelProcessor.processingModes[11]) || processingMode.equals("Ha-OIII Mono Bayer Drizzle"))
        {
            //Remap channels
            results = ModelUtils.remapChannels(results);
        }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // The CFA image is built only in processingModes[0] and only when skipCfaImage is false.
        // Its progress maps onto 70 to 72: worker progress 50 gives 70 + 50 * 0.02 = 71. In this
        // loop an interrupt during sleep cancels the worker and returns null.
        setProgress(70); //Progress = 70

        //CREATE CFA IMAGE
        if(processingMode.equals(AstroPixelProcessor.processingModes[0]) && !skipCfaImage)
        {
            //Create worker thread
            CfaImageCreator cfaImageCreator = new CfaImageCreator(
                (BufferedImage)results[1]);
            //Submit worker thread to pool for execution
            ThreadPools.cfaPool.submit(cfaImageCreator);
            //Wait for thread to finish, check every 1ms
            while(!cfaImageCreator.isDone())
            {
                //Wait...
                try { Thread.sleep(1); }
                //Cancel worker thread
                catch (InterruptedException e) { cfaImageCreator.cancel(true); cfaImageCreator = null; return null; }
                //Update progress
                setProgress((int)((cfaImageCreator.getProgress() * .02) + 70));
            }
            //Get filtered model from thread
            try { results[1] = cfaImageCreator.get(); }
            //Cancel if interrupted
            catch (InterruptedException e) { this.cancel(true); }
            //Log ExecutionException, cancel this task
            catch (ExecutionException e)
            {
                ErrorLogger.log(e,"CFAImageCreator");
                this.cancel(true);
            }
            catch (CancellationException e) { this.cancel(true); }
            //Cleanup worker
            cfaImageCreator = null;
            //Stop if cancelled
            if(this.isCancelled()) { return null; }
        }

        //NORMALIZE IMAGE
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // Normalization and standalone background neutralization are exclusive. When
        // normalizerParams is present, neutralizeBackground is passed into ImageNormalizerWorker
        // instead. normalizerParams[3] must be a Boolean and normalizerParams[0] an Object[][].
        // Progress maps onto 72 to 75, e.g. worker progress 100 gives 72 + 100 * 0.03 = 75.
        setProgress(72); //Progress = 72
        //Normalize image if has normalizer parameters
        if(normalizerParams!=null)
        {
            //Normalize BufferedImage
            ImageNormalizerWorker imageNormalizerWorker =
                    new ImageNormalizerWorker(results,
                            (Boolean)normalizerParams[3],
                            (Object[][])normalizerParams[0],
                            resampleParams,normalizerSettings,neutralizeBackground, false,
                            null,null,0,0,0.0);
            //Submit normalization job to thread pool for processing
            ThreadPools.normalizerPool.submit(imageNormalizerWorker);
            //Wait for thread processing to complete, and get result when it is done
            while(!imageNormalizerWorker.isDone())
            {
                //Calculation is not done, sleep for 1ms
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    //Cancel worker thread
                    imageNormalizerWorker.cancel(true);
                    imageNormalizerWorker = null;
                    return null;
                }
                //Update progress
                setProgress((int)((imageNormalizerWorker.getProgress() * .03) + 72));
            }
            //Inject altered model array into a container array
            try
            {
                //Get model data
                results = (Object[]) imageNormalizerWorker.get();
            }
            //Catch cancellation, interrupt, or exception...
            catch (InterruptedException e) { this.cancel(true); }
            //Log ExecutionException, cancel this task
            catch (ExecutionException e)
            {
                ErrorLogger.log(e,"ImageNormalizer");
                this.cancel(true);
            }
            catch (CancellationException e) { this.cancel(true); }
            //Cleanup worker thread
            imageNormalizerWorker = null;
            //Stop if cancelled
            if(this.isCancelled()) { return null; }
        }
        //Otherwise perform background neutralization if specified
        else if(normalizerParams==null & neutralizeBackground)
        {
            //Neutralize Background BufferedImage
            BackgroundNeutralizerWorker imageNeutralizerWorker =
                    new BackgroundNeutralizerWorker(results);
            //Submit neutralization job to thread pool for processing
            ThreadPools.neutralizerPool.submit(imageNeutralizerWorker);
            //Wait for thread processing to complete, and get result when it is done
            while(!imageNeutralizerWorker.isDone())
            {
                //Calculation is not done, sleep for 1ms
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                { }
                //Stop if cancelled
                if(this.isCancelled())
                {
                    //Cancel worker thread
                    imageNeutralizerWorker.cancel(true);
                    imageNeutralizerWorker = null;
                    return null;
                }
                //Update progress
                setProgress((int)((imageNeutralizerWorker.getProgress() * .03) + 72));
            }
            //Inject altered model array into a container array
            try
            {
                //Get model data
                results = (Object[]) imageNeutralizerWorker.get();
            }
            //Catch cancellation, interrupt, or exception...
            catch (InterruptedException e) { this.cancel(true); }
            //Log ExecutionException, cancel this task
            catch (ExecutionException e)
            {
                ErrorLogger.log(e,"BackgroundNeutralizerWorker");
                this.cancel(true);
            }
            catch (CancellationException e) { this.cancel(true); }
            //Cleanup worker thread
            imageNeutralizerWorker = null;
            //Stop if cancelled
            if(this.isCancelled()) { return null; }
        }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        }
        finally
        {
        //Cleanup raw
        try { raw.close(); }
        catch (IOException e) { }
        }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //Align and resample
        setProgress(75); //Progress = 75
        // raw is closed before this point, so alignment works only from the results array. It runs
        // only when enabled and when alignmentTargets is non-null. Progress maps onto 75 to 99: 75
        // + 100 * 0.24 = 99. The final 100 is set after results[16] is written.
        if(alignEnabled && alignmentTargets!=null)
        {

            //Align and resample BufferedImages
            AlignAndResampleWorker alignResampleWorker =
                new AlignAndResampleWorker(results,alignmentTargets,
                        resampleParams,alignArgA,alignArgB,alignArgC,alignArgD,alignArgE,skipCfaImage,alignArgF,
                   alignArgG,alignArgH,alignArgI,alignArgJ,alignArgK,false,-1,alignArgL,
                   alignArgM);
            //Submit alignment job to thread pool for processing
            ThreadPools.alignPool.submit(alignResampleWorker);
            //Wait for thread processing to complete, and get result when it is done
            while(!alignResampleWorker.isDone())
            {
                //Calculation is not done, sleep for 1ms
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    //Cancel worker thread
                    alignResampleWorker.cancel(true);
                    alignResampleWorker = null;
                    return null;
                }
                //Update progress
                setProgress((int)((alignResampleWorker.getProgress() * .24) + 75));
            }
            //Inject altered model array into a container array
            try
            {
                //Get model data
                results = (Object[]) alignResampleWorker.get();
            }
            //Catch cancellation, interrupt, or exception...
            catch (InterruptedException e) { this.cancel(true); }
            //Log ExecutionException, cancel this task
            catch (ExecutionException e)
            {
                ErrorLogger.log(e,"AlignAndResampler");
                this.cancel(true);
            }
            catch (CancellationException e) { this.cancel(true); }
            //Cleanup worker thread
            alignResampleWorker = null;
            //Stop if cancelled
            if(this.isCancelled()) { return null; }

        }

        //Add inputPath to model
        results[16] = inputPath;

        //Finished
        setProgress(100);

        //Return resulting array
        return results;
    }

    /**
     * This runs the pipeline on the worker thread. A null result means a cancellation check
     * stopped it. Worker failures cancel this task first, so they also end in null.
     */
    @Override
    public Object doInBackground()
    {
        return runPipeline(); //Start full pipeline
    }
}
