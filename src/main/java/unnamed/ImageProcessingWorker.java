/*
 * Loads one PNG light frame, copies its metadata into fixed slots of a shared Object array, and
 * passes that array through a chain of background stages, several of which return a new array that
 * replaces it: calibration, channel multiplication, normalization or background neutralization,
 * and alignment with resampling. Single-band Bayer data takes a longer path: it first converts the
 * mosaic to three bands, crops the debayer margins, picks channels for the chosen drizzle filter
 * and may rebuild a CFA image before the same later stages. Each stage is submitted to its own
 * pool from ThreadPools and polled every millisecond, so cancelling this worker can cancel the
 * stage that is running. A null result means the run was cancelled or a stage failed; otherwise
 * the filled array is returned with the source file in slot 16.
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
 * Adds only the processing order; every setting, correction flag and the frame array used below
 * are inherited from ImageViewer, and the pipeline is started through the doInBackground override
 * at the end.
 */
public class ImageProcessingWorker extends ImageViewer
{

    /**
     * Passes every argument to ImageViewer unchanged and in the same order; this class keeps no
     * state of its own, so adding a setting means changing both signatures.
     */
    public ImageProcessingWorker(File imageFile, double blackPointScale, double whitePointScale, double midLevel, boolean isStretched, String stretchQuality, String stretchColor, boolean isBayer, boolean applyDitheringQuality, boolean applyBlur, File darkFile, String darkFileName, boolean hasDarkFileBeenLoaded, File biasFile, String biasFileName, boolean hasBiasFileBeenLoaded, File flatFile, String flatFileName, boolean hasFlatFileBeenLoaded, File darkFlatFile, String darkFlatFileName, boolean hasDarkFlatFileBeenLoaded, Object[][][] metadata, int metadataVersion, Object[] alignFrame, String drizzleFilterFileName, String drizzleStars, boolean isBiasCorrected, boolean isDarkCorrected, boolean isFlatCorrected, double nominalDarkExposuretime, double nominalMeanBiasSignal, String cfaFileName, boolean isLoadingCfaFile, String auxillaryFile1, String auxillaryFile2, String auxillaryFile3, String auxillaryFile4, String auxillaryFile5, boolean isAligned, double alignmentMetric, String baseAlignmentTransformation, boolean isNeutralizeBiased, double[] channelMultipliers, boolean isUsingChannelMultipliers, double[][] comets, double[][] alignmentPointPairs, boolean isResampled, double resamplingFactor, boolean isIntegrating, double integrationMetric, boolean aligningDrizzle, double alignmentFactor)
    {
        super(imageFile, blackPointScale, whitePointScale, midLevel, isStretched, stretchQuality, stretchColor, isBayer, applyDitheringQuality, applyBlur, darkFile, darkFileName, hasDarkFileBeenLoaded, biasFile, biasFileName, hasBiasFileBeenLoaded, flatFile, flatFileName, hasFlatFileBeenLoaded, darkFlatFile, darkFlatFileName, hasDarkFlatFileBeenLoaded, metadata, metadataVersion, alignFrame, drizzleFilterFileName, drizzleStars, isBiasCorrected, isDarkCorrected, isFlatCorrected, nominalDarkExposuretime, nominalMeanBiasSignal, cfaFileName, isLoadingCfaFile, auxillaryFile1, auxillaryFile2, auxillaryFile3, auxillaryFile4, auxillaryFile5, isAligned, alignmentMetric, baseAlignmentTransformation, isNeutralizeBiased, channelMultipliers, isUsingChannelMultipliers, comets, alignmentPointPairs, isResampled, resamplingFactor, isIntegrating, integrationMetric, aligningDrizzle, alignmentFactor);
    }

    @Override
    public Object[] processImage()
    {
        // Reports a small start value before any file access, and a run cancelled before it starts
        // returns null without reading the file.
        setProgress(5);
        if (isCancelled())
        {
            return null;
        }
        // Metadata is read first, into fixed slots of frame: 0 camera, 2 exposure, 17 temperature,
        // 18 gain, 19 offset, 20 date, 21 filter and 22 Bayer pattern. Later steps read slots 17,
        // 18 and 22 by index, so these slot numbers must stay in step with every consumer of the
        // array.
        final ImageMetadataReader imageMetadataReader = new ImageMetadataReader();
        imageMetadataReader.read(inputFile, "PNG image");
        frame[0] = imageMetadataReader.getCamera();
        frame[2] = imageMetadataReader.getExposure();
        frame[17] = imageMetadataReader.getTemperature();
        frame[18] = imageMetadataReader.getGain();
        frame[19] = imageMetadataReader.getOffset();
        frame[20] = imageMetadataReader.getDate();
        frame[21] = imageMetadataReader.getFilter();
        frame[22] = imageMetadataReader.getBayerPattern();
        // The reader is closed before the pixel read, so every value needed from it must already
        // have been copied out above.
        imageMetadataReader.close();
        try
        {
            // ImageIO.read returns null, rather than throwing, when no installed reader accepts
            // the file, so the null check sends that case down the same IOException path as a
            // failed read.
            frame[1] = ImageIO.read(inputFile);
            if (frame[1] == null)
            {
                throw new IOException("No image reader for " + inputFile);
            }
        }

        catch (IOException e)
        {
            ErrorLogger.logError(e, new String("ImageIO.read"));
            // The method cancels itself here instead of returning, so the single isCancelled test
            // below ends the run for both a failed read and an undecodable file.
            cancel(true);
        }
        // An unreadable file, or one that no ImageIO reader can decode, ends the run here.
        if (isCancelled())
        {
            return null;
        }

        // The band count chooses the path below: 4 bands are treated as carrying alpha, and only 1
        // band can be a raw mosaic.
        int bands = ((BufferedImage) frame[1]).getRaster().getNumBands();

        if ((bands == 4))
        {
            // The result replaces the whole frame array; bands keeps the earlier count of 4, which
            // still sends this frame down the first branch.
            frame = ImageViewer.removeAlpha(frame);
        }

        double pedestal = 0;

        // The pedestal is measured before any calibration and stored in slot 23, so it comes from
        // the levels of the loaded image; the initial 0 is overwritten at once.
        pedestal = ImageStatistics.measure(frame);
          frame[23] = pedestal;
       // The non-short-circuit | evaluates both sides. This branch takes every non-Bayer frame and
       // every multi-band frame, for example a 3-band PNG even when isBayer is set, so only
       // single-band Bayer data reaches the else branch.
       if ((!isBayer) | (bands > 1))
        {
            // A frame that is not a mosaic has no debayer margins, so the crop is all zeros in the
            // order left, right, top, bottom, and slot 15 records that no pixels are trimmed.
            int[] crop = new int[]{0, 0, 0, 0};
            frame[15] = crop;

            LightFrameCalibration currentImageCalibration;
            // Calibration runs only when at least one of the seven correction switches is on; with
            // all of them off, the frame goes straight to channel multiplication.
            if ((biasCorrection) | (darkCorrection) | (flatCorrection) | (externalCorrection) | (smartCosmeticCorrection) | (manualCosmeticCorrection) | (cosmeticBandingCorrection))
            {
                // Gain and temperature are cast from slots 18 and 17 to Double, so those slots
                // must hold a Double or null; any other type throws ClassCastException here.
                currentImageCalibration = new LightFrameCalibration(frame, darkFrame, this.darkSettings, flatFrame, this.flatSettings, biasFrame, this.biasSettings, cosmeticFrame, this.cosmeticFrameSettings, gang, sessionTag, drizzleFileName, (Double) frame[18], (Double) frame[17], cosmeticFrameBrightnessThreshold, smartCosmeticCorrection, manualCosmeticCorrectionThreshold, manualCosmeticCorrection, cosmeticBandingCorrectionThreshold, cosmeticBandingCorrection, overscanCorrection, 1.0);
                // Polling pattern used by every stage: submit to a dedicated pool, sleep 1 ms
                // between isDone checks, and on each pass test whether this worker was cancelled,
                // so the stage can be cancelled with interruption and the method can return null.
                // In this loop an interrupted sleep is swallowed, and only the isCancelled test
                // stops it.
                ThreadPools.calibrationPool.submit(currentImageCalibration);
                while (!currentImageCalibration.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                    if (isCancelled())
                    {
                        currentImageCalibration.cancel(true);
                        currentImageCalibration = null;
                        return null;
                    }
                }
                try
                {

                    // get() is called to wait for the task and rethrow its failure; the
                    // calibration result is stored only when gang is set, in slot 42, and
                    // otherwise nothing from the task is kept here.
                    currentImageCalibration.get();
                    if (gang)
                    {
                        frame[42] = currentImageCalibration.getResult();

                    }
                }
                catch (InterruptedException e)
                {
                    // Every failure kind ends in self-cancellation, so the one isCancelled test
                    // after the catches handles all of them; only ExecutionException is logged,
                    // with a label naming the stage.
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("LightFrameCalibration"));
                    cancel(true);
                }
                catch (CancellationException e)
                {
                    cancel(true);
                }
                currentImageCalibration = null;
                if (isCancelled())
                {
                    currentImageCalibration = null;
                    return null;
                }
            }

            // Channel multiplication runs on this path whether or not calibration ran; it receives
            // the frame array itself, and the value returned by get() is not used.
            ChannelMultiplierWorker multiplychannels = new ChannelMultiplierWorker(frame, this.fastMultiplyChannels, this.redMultiplier, this.greenMultiplier, this.blueMultiplier);
            ThreadPools.channelPool.submit(multiplychannels);
            while (!multiplychannels.isDone())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ignore)
                {
                }
                if (isCancelled())
                {
                    multiplychannels.cancel(true);
                    multiplychannels = null;
                    return null;
                }
            }
            try
            {

                multiplychannels.get();

            }
            catch (InterruptedException e)
            {
                cancel(true);
            }
            catch (ExecutionException e)
            {
                ErrorLogger.logError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            }
            catch (CancellationException e)
            {
                cancel(true);
            }
            multiplychannels = null;
            if (isCancelled())
            {
                multiplychannels = null;
                return null;
            }
            if (isCancelled())
            {
                return null;
            }

            // Progress moves to 65 here, which leaves 65 to 72 for normalization and 75 to 99 for
            // alignment.
            setProgress(65);

            frame[15] = crop;
            crop = null;

            // At most one of normalization or background neutralization runs: normalization
            // whenever normalize is set, and neutralization only when normalize is null and
            // isNeutralizeBiased is set. Slot 3 of normalize is cast to Boolean and slot 0 to
            // Object[][], so both must have those types.
            if (normalize != null)
            {
                ImageNormalizerWorker imageNormalizer = new ImageNormalizerWorker(frame, (Boolean) normalize[3], (Object[][]) normalize[0], this.backgroundModels, neutralizeNormalizationPresets, isNeutralizeBiased, false, null, null, 0, 0, 0.0);

                ThreadPools.normalizerPool.submit(imageNormalizer);
                // Unlike the calibration loop, an interrupted sleep here cancels the normalizer
                // and returns null at once. This loop never tests isCancelled, so a cancel of this
                // worker is noticed only through that interrupt or after the task finishes.
                while (!imageNormalizer.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    // Sub-task progress is scaled into 65 to 72; for example, a normalizer at 50
                    // gives 50 * 0.07 + 65 = 68.5, which truncates to 68.
                    setProgress((int) ((imageNormalizer.getProgress() * .07) + 65));
                }
                try
                {
                    // The normalizer returns an array that replaces frame; if get() throws, frame
                    // keeps its old value and the cancel below ends the run.
                    frame = (Object[]) imageNormalizer.get();

                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("ImageNormalizer"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e)

                {
                    cancel(true);
                }
                imageNormalizer = null;
                if (isCancelled())
                {
                    return null;
                }
            }
            else if ((normalize == null) & (isNeutralizeBiased))
            {
                // Neutralization runs alone here, with no normalization settings, and also
                // replaces frame with the array it returns.
                BackgroundNeutralizerWorker backgroundNeutralization = new BackgroundNeutralizerWorker(frame);
                ThreadPools.neutralizerPool.submit(backgroundNeutralization);
                while (!backgroundNeutralization.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                    if (isCancelled())
                    {
                        backgroundNeutralization.cancel(true);
                        backgroundNeutralization = null;
                        return null;
                    }
                    setProgress((int) ((backgroundNeutralization.getProgress() * .07) + 65));
                }
                try
                {
                    frame = (Object[]) backgroundNeutralization.get();

                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e)

                {
                    cancel(true);
                }
                backgroundNeutralization = null;
                if (isCancelled())
                {
                    return null;
                }
            }
            if (isCancelled())
            {
                return null;
            }

            setProgress(73);
            // Alignment runs only when it is switched on and a reference alignFrame was supplied;
            // otherwise the frame is returned unaligned.
            if (((alignFrames) && (alignFrame != null)))
            {
                // Apart from the literal false and -1, every argument comes from inherited
                // alignment, resampling, drizzle, clamping and registration settings.
                AlignAndResampleWorker align = new AlignAndResampleWorker(frame, alignFrame, this.backgroundModels, this.frameAlignmentOffsetWidth, this.frameAlignmentOffsetHeight, this.frameAlignmentDZ, this.frameAlignmentMatrix, this.alginmentPresets, skipCfaMode, resampleScale, drizzleEnabled, drizzleDropletSize, clampingEnabled, clampingThreshold, interpolationMode, false, -1, integrationArea, registrationMode);
                ThreadPools.alignPool.submit(align);
                while (!align.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        align.cancel(true);
                        align = null;
                        return null;
                    }
                    // Alignment fills 75 to 99: a progress of 100 maps to 100 * 0.24 + 75 = 99, so
                    // 100 itself is set only at the end of the whole run.
                    setProgress((int) ((align.getProgress() * .24) + 75));
                }
                try
                {
                    frame = (Object[]) align.get();

                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("AlignAndResampler"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e)

                {
                    cancel(true);
                }
                align = null;
                if (isCancelled())
                {
                    return null;
                }
            }

        }

        else if ((isBayer) && (bands == 1))
        {
            // Single-band data with isBayer set is handled as a raw colour-filter mosaic and is
            // converted to three bands before calibration.
            WritableRaster rgb = null;
            // RGGB is the default, and it stays in effect when neither the metadata nor cfaPattern
            // names a recognised pattern.
            String bayerPattern = "RGGB";
            // When the file gives no pattern, slot 22 is set to the marker yes, which keeps the
            // default pattern; slot 22 is therefore never null after this point.
            if (frame[22] == null)
            {
                frame[22] = "yes";
            }
            // The three 16-character patterns set isLRGB, which later selects the wideCrop margins
            // and is passed to the demosaic stage.
            boolean isLRGB = false;
            String pattern = (String) frame[22];
            if (pattern.equals("yes"))
            {
                isBayer = true;
            }

            else if (pattern.equals("RGGB"))
            {
                isBayer = true;
                bayerPattern = "RGGB";
            }
            else if (pattern.equals("GBRG"))
            {
                isBayer = true;
                bayerPattern = "GBRG";
            }
            else if (pattern.equals("BGGR"))
            {
                isBayer = true;
                bayerPattern = "BGGR";
            }
            else if (pattern.equals("GRBG"))
            {
                isBayer = true;
                bayerPattern = "GRBG";
            }
            else if (pattern.equals("RBGGGGBRGGGGRBGG"))
            {
                isBayer = true;
                bayerPattern = "RBGGGGBRGGGGRBGG";
                isLRGB = true;
            }
            else if (pattern.equals("GBRGGBGRBGGRGBRG"))
            {
                isBayer = true;
                bayerPattern = "GBRGGBGRBGGRGBRG";
                isLRGB = true;
            }
            else if (pattern.equals("GGGGBRGGGGRBGGGG"))
            {
                isBayer = true;
                bayerPattern = "GGGGBRGGGGRBGGGG";
                isLRGB = true;
            }
            // cfaPattern is tested after the metadata, so a recognised value there overrides the
            // pattern read from the file; for example, metadata GBRG with cfaPattern BGGR ends as
            // BGGR. An unrecognised cfaPattern leaves the choice made from the metadata.
            if (cfaPattern.equals("RGGB"))
            {
                bayerPattern = "RGGB";
            }
            else if (cfaPattern.equals("GBRG"))
            {
                bayerPattern = "GBRG";
            }
            else if (cfaPattern.equals("BGGR"))
            {
                bayerPattern = "BGGR";
            }
            else if (cfaPattern.equals("GRBG"))
            {
                bayerPattern = "GRBG";
            }
            else if (cfaPattern.equals("RBGGGGBRGGGGRBGG"))
            {
                bayerPattern = "RBGGGGBRGGGGRBGG";
                isLRGB = true;
            }
            else if (cfaPattern.equals("GBRGGBGRBGGRGBRG"))
            {
                bayerPattern = "GBRGGBGRBGGRGBRG";
                isLRGB = true;
            }
            else if (cfaPattern.equals("GGGGBRGGGGRBGGGG"))
            {
                bayerPattern = "GGGGBRGGGGRBGGGG";
                isLRGB = true;
            }
            int width = ((BufferedImage) frame[1]).getWidth();
            int height = ((BufferedImage) frame[1]).getHeight();
            // Odd dimensions are rounded down to even by testing the low bit; for example, a width
            // of 5001 becomes 5000.
            if ((width & 1) != 0)
            {
                --width;
            }
            if ((height & 1) != 0)
            {
                --height;
            }

            WritableRaster inputRaster = ((BufferedImage) frame[1]).getRaster();
            MonochromeCfaConverter converter = new MonochromeCfaConverter(inputRaster, bayerPattern);
            ThreadPools.monochromePool.submit(converter);
            while (!converter.isDone())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ignore)
                {
                }
                if (isCancelled())
                {
                    converter.cancel(true);
                    converter = null;
                    return null;
                }
                // Converter progress is scaled into 25 to 65; for example, 50 gives 25 + 50 * 0.4
                // = 45.
                setProgress((int) (25 + (converter.getProgress() * .4)));
            }
            try
            {
                // rgb stays null if get() throws, but the isCancelled test below returns before
                // rgb is used.
                rgb = (WritableRaster) converter.get();
            }
            catch (InterruptedException e)
            {
                cancel(true);
            }
            catch (ExecutionException e)
            {
                ErrorLogger.logError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                cancel(true);
            }
            catch (CancellationException e)
            {
                cancel(true);
            }
            converter = null;
            inputRaster = null;
            if (isCancelled())
            {
                return null;
            }

            // Slot 1 now holds an RGB image built from the converted raster, and slot 3 records
            // RGB as the colour model for later stages.
            frame[1] = null;
            frame[1] = RasterConverter.toRgb(rgb);
            frame[3] = "RGB";

            if (isCancelled())
            {
                return null;
            }
            setProgress(45);

            // Crop margins after debayering: left, right, top, bottom
            int[] crop = new int[4];
            // The margins depend on the pattern and the drizzle filter. Non-LRGB patterns use
            // standardCrop and the three 16-character patterns use wideCrop. The filter at index 4
            // of the drizzle list halves each margin with integer division, so 3 becomes 1, while
            // index 0 or any other filter uses the full margins.
            int leftOffset, rightOffset, topOffset, bottomOffset;
            if (!isLRGB)
            {
                if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[0]))
                {

                    leftOffset = AstroPixelProcessor.standardCrop[0];
                    rightOffset = AstroPixelProcessor.standardCrop[1];

                    topOffset = AstroPixelProcessor.standardCrop[2];
                    bottomOffset = AstroPixelProcessor.standardCrop[3];
                    crop[0] = leftOffset;
                    crop[1] = rightOffset;
                    crop[2] = topOffset;
                    crop[3] = bottomOffset;

                }
                else if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[4]))
                {
                    leftOffset = AstroPixelProcessor.standardCrop[0] / 2;
                    rightOffset = AstroPixelProcessor.standardCrop[1] / 2;

                    topOffset = AstroPixelProcessor.standardCrop[2] / 2;
                    bottomOffset = AstroPixelProcessor.standardCrop[3] / 2;
                    crop[0] = leftOffset;
                    crop[1] = rightOffset;
                    crop[2] = topOffset;
                    crop[3] = bottomOffset;
                }
                else
                {
                    crop[0] = leftOffset = AstroPixelProcessor.standardCrop[0];
                    crop[1] = rightOffset = AstroPixelProcessor.standardCrop[1];
                    crop[2] = topOffset = AstroPixelProcessor.standardCrop[2];
                    crop[3] = bottomOffset = AstroPixelProcessor.standardCrop[3];
                }
            }
            else
            {

                if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[0]))
                {
                    leftOffset = AstroPixelProcessor.wideCrop[0];

                    rightOffset = AstroPixelProcessor.wideCrop[1];

                    topOffset = AstroPixelProcessor.wideCrop[2];
                    bottomOffset = AstroPixelProcessor.wideCrop[3];
                    crop[0] = leftOffset;
                    crop[1] = rightOffset;
                    crop[2] = topOffset;
                    crop[3] = bottomOffset;
                }
                else if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[4]))
                {
                    leftOffset = AstroPixelProcessor.wideCrop[0] / 2;
                    rightOffset = AstroPixelProcessor.wideCrop[1] / 2;

                    topOffset = AstroPixelProcessor.wideCrop[2] / 2;
                    bottomOffset = AstroPixelProcessor.wideCrop[3] / 2;
                    crop[0] = leftOffset;
                    crop[1] = rightOffset;
                    crop[2] = topOffset;
                    crop[3] = bottomOffset;
                }
                else
                {
                    crop[0] = leftOffset = AstroPixelProcessor.wideCrop[0];
                    crop[1] = rightOffset = AstroPixelProcessor.wideCrop[1];
                    crop[2] = topOffset = AstroPixelProcessor.wideCrop[2];
                    crop[3] = bottomOffset = AstroPixelProcessor.wideCrop[3];
                }
            }
            // Slot 15 receives the crop array now, so it is already present when the calibration
            // task receives frame.
            frame[15] = crop;

            // Calibration and channel multiplication follow the same rules as in the first branch,
            // but here they run on the full-size debayered image, before cropping and channel
            // selection.
            if ((biasCorrection) | (darkCorrection) | (flatCorrection) | (externalCorrection) | (smartCosmeticCorrection) | (manualCosmeticCorrection) | (cosmeticBandingCorrection))
            {
                LightFrameCalibration currentImageCalibration = new LightFrameCalibration(frame, darkFrame, this.darkSettings, flatFrame, this.flatSettings, biasFrame, this.biasSettings, cosmeticFrame, this.cosmeticFrameSettings, gang, sessionTag, drizzleFileName, (Double) frame[18], (Double) frame[17], cosmeticFrameBrightnessThreshold, smartCosmeticCorrection, manualCosmeticCorrectionThreshold, manualCosmeticCorrection, cosmeticBandingCorrectionThreshold, cosmeticBandingCorrection, overscanCorrection, 1.0);
                ThreadPools.calibrationPool.submit(currentImageCalibration);
                while (!currentImageCalibration.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                    if (isCancelled())
                    {
                        currentImageCalibration.cancel(true);
                        currentImageCalibration = null;
                        return null;
                    }
                }
                try
                {

                    currentImageCalibration.get();
                    if (gang)
                    {
                        frame[42] = currentImageCalibration.getResult();

                    }
                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("LightFrameCalibration"));
                    cancel(true);
                }
                catch (CancellationException e)
                {
                    cancel(true);
                }
                currentImageCalibration = null;
                if (isCancelled())
                {
                    currentImageCalibration = null;
                    return null;
                }
            }

            ChannelMultiplierWorker multiplychannels = new ChannelMultiplierWorker(frame, this.fastMultiplyChannels, this.redMultiplier, this.greenMultiplier, this.blueMultiplier);
            ThreadPools.channelPool.submit(multiplychannels);
            while (!multiplychannels.isDone())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ignore)
                {
                }
                if (isCancelled())
                {
                    multiplychannels.cancel(true);
                    multiplychannels = null;
                    return null;
                }
            }
            try
            {

                multiplychannels.get();

            }
            catch (InterruptedException e)
            {
                cancel(true);
            }
            catch (ExecutionException e)
            {
                ErrorLogger.logError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            }
            catch (CancellationException e)
            {
                cancel(true);
            }
            multiplychannels = null;
            if (isCancelled())
            {
                multiplychannels = null;
                return null;
            }

            setProgress(65);
            if (isCancelled())
            {
                return null;
            }
            // The demosaic output is not kept. get() serves to
            // wait for the task and surface its failure.
            DemosaicWorker demosaicWorker = new DemosaicWorker(rgb, drizzleFileName, bayerPattern, false, isLRGB, false);
            ThreadPools.demosaicPool.submit(demosaicWorker);
            while (!demosaicWorker.isDone())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ignore)
                {
                }
                if (isCancelled())
                {
                    demosaicWorker.cancel(true);
                    demosaicWorker = null;
                    return null;
                }
            }
            try
            {
                demosaicWorker.get();

            }
            catch (InterruptedException e)
            {
                cancel(true);
            }
            catch (ExecutionException e)
            {
                ErrorLogger.logError(e, new String("DemosaicRaster"));
                cancel(true);
            }
            catch (CancellationException e)
            {
                cancel(true);
            }
            demosaicWorker = null;

            if (isCancelled())
            {
                return null;
            }

            // The cropped size is the full size minus both margins on each axis; for example, a
            // width of 6000 with left 2 and right 2 gives 5996. getSubimage then starts at (left,
            // top) and throws if the margins leave a size of zero or less.
            width = ((BufferedImage) frame[1]).getWidth() - leftOffset - rightOffset;
            height = ((BufferedImage) frame[1]).getHeight() - topOffset - bottomOffset;

            // getSubimage shares its pixel data with the uncropped image instead of copying it.
            frame[1] = ((BufferedImage) frame[1]).getSubimage(leftOffset, topOffset, width, height);
            frame[15] = crop;

            crop = null;

            int[] dimensions = new int[]
            {
                width, height
            };

            // On this path, slot 21 loses the filter name read from metadata and holds the cropped
            // width and height instead.
            frame[21] = dimensions;

            dimensions = null;
            if (isCancelled())
            {
                return null;
            }

            setProgress(70);

            // Channel selection depends on the drizzle filter. Indexes 5, 7, 9 and 12 and the two
            // named H-alpha filters pass channel 0. Index 6 or Hydrogen Beta passes channel 2.
            // Indexes 8 and 13 and the two OxygenIII names pass channels 1 and 2. Index 11 or
            // Ha-OIII Mono calls select with no channel, and any other filter leaves frame
            // unchanged.
            if (!drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[5]) && !drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[7]) && !drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[9]) && !drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[12]) && !drizzleFileName.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") && !drizzleFileName.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
            {

                if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[6]) || drizzleFileName.equals("Hydrogen Beta Bayer Drizzle"))
                {
                    frame = ChannelSelector.select(frame, 2);
                }

                else if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[8]) || drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[13]) || drizzleFileName.equals("Oxygen III Bayer Drizzle") || drizzleFileName.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
                {
                    frame = ChannelSelector.select(frame, 1, 2);
                }

                else
                {
                    if ((drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[11])) || drizzleFileName.equals("Ha-OIII Mono Bayer Drizzle"))
                    {
                        frame = ChannelSelector.select(frame);
                    }
                }
            }
            else
            {
                frame = ChannelSelector.select(frame, 0);
            }
            if (isCancelled())
            {
                return null;
            }
            setProgress(75);
            // A CFA image is rebuilt from the RGB image only for the filter at list index 0 and
            // only when skipCfaMode is off; its result replaces slot 1 and fills progress 75 to
            // 80.
            if (drizzleFileName.equals(AstroPixelProcessor.standardBayerDrizzleFilterList[0]) && !skipCfaMode)
            {
                CfaImageCreator cfaImageCreator;

                cfaImageCreator = new CfaImageCreator((BufferedImage) frame[1]);

                ThreadPools.cfaPool.submit(cfaImageCreator);
                while (!cfaImageCreator.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {

                        cfaImageCreator.cancel(true);
                        cfaImageCreator = null;
                        return null;
                    }

                    setProgress((int) ((cfaImageCreator.getProgress() * .05) + 75));
                }
                try
                {
                    frame[1] = cfaImageCreator.get();
                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("CFAImageCreator"));
                    cancel(true);
                }

                catch (java.util.concurrent.CancellationException e)
                {
                    cancel(true);
                }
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
            setProgress(80);
            // Normalization or neutralization follows the same rule as in the first branch, on the
            // cropped frame, and fills progress 80 to 85.
            if (normalize != null)
            {
                ImageNormalizerWorker imageNormalizer = new ImageNormalizerWorker(frame, (Boolean) normalize[3], (Object[][]) normalize[0], this.backgroundModels, neutralizeNormalizationPresets, isNeutralizeBiased, false, null, null, 0, 0, 0.0);

                ThreadPools.normalizerPool.submit(imageNormalizer);
                while (!imageNormalizer.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    setProgress((int) ((imageNormalizer.getProgress() * .05) + 80));
                }
                try
                {
                    frame = (Object[]) imageNormalizer.get();

                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("ImageNormalizer"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e)

                {
                    cancel(true);
                }
                imageNormalizer = null;
                if (isCancelled())
                {
                    return null;
                }
            }
            else if ((normalize == null) & (isNeutralizeBiased))
            {
                BackgroundNeutralizerWorker backgroundNeutralization = new BackgroundNeutralizerWorker(frame);
                ThreadPools.neutralizerPool.submit(backgroundNeutralization);
                while (!backgroundNeutralization.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                    if (isCancelled())
                    {
                        backgroundNeutralization.cancel(true);
                        backgroundNeutralization = null;
                        return null;
                    }
                    setProgress((int) ((backgroundNeutralization.getProgress() * .05) + 80));
                }
                try
                {
                    frame = (Object[]) backgroundNeutralization.get();

                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e)

                {
                    cancel(true);
                }
                backgroundNeutralization = null;
                if (isCancelled())
                {
                    return null;
                }
            }
            if (isCancelled())
            {
                return null;
            }

            setProgress(85);
            // Alignment works as in the first branch and fills 85 to 99, since 100 * 0.14 + 85 =
            // 99.
            if (((alignFrames) && (alignFrame != null)))
            {
                AlignAndResampleWorker align = new AlignAndResampleWorker(frame, alignFrame, this.backgroundModels, this.frameAlignmentOffsetWidth, this.frameAlignmentOffsetHeight, this.frameAlignmentDZ, this.frameAlignmentMatrix, this.alginmentPresets, skipCfaMode, resampleScale, drizzleEnabled, drizzleDropletSize, clampingEnabled, clampingThreshold, interpolationMode, false, -1, integrationArea, registrationMode);
                ThreadPools.alignPool.submit(align);
                while (!align.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        align.cancel(true);
                        align = null;
                        return null;
                    }
                    setProgress((int) ((align.getProgress() * .14) + 85));
                }
                try
                {
                    frame = (Object[]) align.get();

                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    ErrorLogger.logError(e, new String("AlignAndResampler"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e)

                {
                    cancel(true);
                }
                align = null;
                if (isCancelled())
                {
                    return null;
                }
            }
        }

        // Both paths meet here; the source file goes into slot 16 of whatever array the last stage
        // returned, so the file is present even when a stage replaced frame.
        frame[16] = inputFile;

        setProgress(100);
        return frame;

    }

    /**
     * Runs the whole pipeline on the background thread and returns the frame array from
     * processImage, or null after a cancellation or a failed stage.
     */
    @Override
    public Object doInBackground()
    {
        return processImage();
    }
}
