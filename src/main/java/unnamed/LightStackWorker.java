package unnamed;

import com.dalrivio.rawConversion.RawFile;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * LightStackWorker.java
 * Runs the lightframe processing pipeline in a background thread
 */

final class LightStackWorker extends ModelApplier {
    //CONSTRUCTOR
    //PURPOSE: Constructor method of this class
    //RETURNS: Nothing
    public LightStackWorker(File I, double J, double K, double L, boolean M, String N, String O, boolean Pa, boolean Q,
                            boolean R, File S, String T, boolean U, File V, String W, boolean X, File Y, String Z,
                            boolean AA, File BB, String CC, boolean DD, Object[][][] EE, int FF, Object[] GG, String HH,
                            String II, boolean JJ, boolean KK, boolean LL, double MM, double NN, String OO, boolean PP,
                            String QQ, String RR, String SS, String TT, String UU, boolean VV, double WW, String XX,
                            boolean YY, double[] ZZ, boolean A, double[][] B, double[][] C, boolean D, double E, boolean F,
                            double G, boolean H, double Ia) {
        //Call super constructor
        super(I,J,K,L,M,N,O,Pa,Q,R,S,T,U,V,W,X,Y,Z,AA,BB,CC,DD,EE,FF,GG,HH,II,JJ,KK,LL,MM,NN,OO,PP,QQ,RR,SS,TT,UU,VV,WW,XX,
                YY,ZZ,A,B,C,D,E,F,G,H,Ia);
    }

    //runPipeline
    //PURPOSE: Runs light stack pipeline - Lightframes are calibrated with calibration frames
    //INPUTS: None
    //RETURNS: Object[] containing model data
    @Override
    public Object[] runPipeline() {
        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //SETUP LIGHTRAW MODEL
        results[2] = 1;
        // Progress starts at 1 before the file is opened.
        setProgress(1); //Progress = 1
        // An IOException from open is logged and cancels this task. raw is closed in the finally
        // below on every way out of the pipeline, a cancellation included.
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
        // results[17] and results[18] are cast to Double for LightFrameCalibrator below, so these
        // getters must yield double values.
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
        // This replaces the placeholder 1 set in results[2] at setup.
        results[2] = raw.getMaxAllowedValue();

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //LOAD CALIBRATION FILES INTO MEMORY
        try { raw.loadCalibrationFiles(calibrationFiles,false); }
        catch (IOException e) { ErrorLogger.log(e,"LoadCalibrationFiles"); this.cancel(true); }

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //CALCULATE COLOR MATRIX
        setProgress(45); //Progress = 45
        // Calibration files are loaded with false here, where FullStackWorker passes true. No
        // separate calibrate call runs before this step.
        raw.calculateColorMatrix(false);
        // This array is stored in results[4]. With no CfaNormalizer step in this pipeline,
        // normalizeOptions[0] keeps the value read here.
        double[] normalizeOptions = raw.getNormalizeOptions();
        results[4] = normalizeOptions;

        //Stop if cancelled
        if(this.isCancelled()) { return null; }

        //SUBTRACT BLACK
        setProgress(52);
        //Get black value, apply only if non-zero
        int blackLevel = raw.getBlackLevel();
        // A black level of 0 leaves the raster unchanged.
        if(blackLevel!=0)
        {
            BlackLevelSubtractor subtractBlackWorker = new BlackLevelSubtractor(raw.getRaster(),
                    blackLevel);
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
            // Every failure cancels this task, so the check below returns before setRaster can
            // receive a null raster.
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

        setProgress(58); //Progress = 58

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
            //Set calibrated model
            results[1] = raw.getImage();
            //Do calibration for lightframes
            LightFrameCalibrator calibrationWorker =
                    new LightFrameCalibrator(results,lightDepth,lightArgA,lightArgB,lightArgC,lightArgD,lightArgE,lightArgF,
                            lightArgG,saveLightStack,lightArgH,processingMode,(Double)results[18],(Double)results[17],lightArgI,
                            hasLight1,lightArgJ,hasLight2,lightArgK,hasLight3,lightArgL, 1.0);
            // The last argument is fixed at 1.0, where FullStackWorker passes normalizeOptions[0].
            // The calibrated image comes back through results[1].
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
                // get() is called only to rethrow a worker failure as ExecutionException.
                calibrationWorker.get();
                // results[42] is written only when saveLightStack is set.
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

        //RENDER IMAGE
        setProgress(75); //Progress = 75
        // There is no normalization or demosaic step on the raster here. The image is rendered
        // from the calibrated data, and results[15] is taken with false.
        raw.renderImage();

        //RENDER BUFFEREDIMAGE FROM CALIBRATED DATA
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        setProgress(77); //Progress = 77
        //Save LightRaw OrigImageRaster
        results[15] = raw.getOriginalRaster(processingMode, false);
        //Stop if cancelled
        if(this.isCancelled()) { return null; }
        // Normalization or neutralization runs before the CFA image here, which reverses the order
        // in FullStackWorker. Their progress maps onto 80 to 90 (80 + p * 0.10). The CFA image
        // always follows, whatever the mode or skipCfaImage, and maps onto 90 to 98 (90 + p *
        // 0.08); p = 50 gives 94.
        setProgress(80); //Progress = 80
        //Get calibrated image from raw
        results[1] = raw.getImage();

        //NORMALIZE IMAGE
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
                setProgress((int)((imageNormalizerWorker.getProgress() * .10) + 80));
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
                setProgress((int)((imageNeutralizerWorker.getProgress() * .10) + 80));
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

        //CREATE CFA IMAGE
        setProgress(90);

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
            setProgress((int)((cfaImageCreator.getProgress() * .08) + 90));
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
        finally
        {
        //Cleanup raw
        try { raw.close(); }
        catch (IOException e) { }
        }

        //Add inputPath to model
        results[16] = inputPath;

        //Done
        setProgress(100);

        // On a completed run raw is closed after the CFA image is built. A completed result always
        // holds inputPath in results[16].
        return results;
    }

    /**
     * A null result means a cancellation check stopped the pipeline, including after a worker
     * failure.
     */
    @Override
    public Object doInBackground()
    {
        return runPipeline(); //Start light stack pipeline
    }
}
