/*
 * Applies bias, dark and flat correction to rows startRow up to endRow of the working image held
 * by a BiasDarkFlatCalibrator, on a SwingWorker background thread. The constructor fixes the row
 * range and a four-value curve that turns each dark-minus-bias difference into the amount
 * subtracted. runCalibration reads per-pixel samples from the calibrator's image, bias, dark and
 * flat rasters and computes offset + (image - bias - curvedDark) * gain / flat. It passes that
 * value through the calibrator's correctPixel and, when writeBack is set, stores the result into
 * the image raster in place. Progress climbs from 1 to 100 with a cancellation check after every
 * row, and done reports any exception thrown during the run.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Each run reads and writes only pixels in rows from startRow up to endRow. Workers that share one
 * calibrator therefore never touch the same pixels, as long as their row ranges do not overlap.
 */
class BiasDarkFlatCalibrationWorker extends SwingWorker<Void, Void> {

    /**
     * First row processed, inclusive. It is not compared with endRow here, so a startRow at or
     * beyond endRow leaves every row loop empty and the run goes straight from progress 1 to 100.
     */
    private int startRow;
    /**
     * Exclusive upper row bound. The constructor lowers it to calibrator.rowCount when it is
     * larger, so the row loops never go past that count.
     */
    private int endRow;
    /**
     * Read only in the constructor, to choose between the caller's array and the built-in default
     * set.
     */
    private boolean customCoefficients;
    /**
     * Curve parameters indexed 0 to 3 on every path, starting with the slope computation. An array
     * with fewer than four entries therefore throws ArrayIndexOutOfBoundsException inside
     * doInBackground, and done reports it as an ExecutionException.
     */
    private double[] coefficients;

    /**
     * Source of all frames, sizes, modes, gains and flags. The worker keeps only this reference
     * and reads those fields at each use rather than caching them.
     */
    final BiasDarkFlatCalibrator calibrator;

    /**
     * Settles the row bound and the coefficient array once, so runCalibration never has to deal
     * with a null curve. For example, with rowCount 1000, a request for rows 800 to 1200 becomes
     * 800 to 1000.
     */
    BiasDarkFlatCalibrationWorker(
            BiasDarkFlatCalibrator calibrator,
            int startRow,
            int endRow,
            boolean customCoefficients,
            double[] coefficients) {
        super();
        this.calibrator = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;
        // Only the upper bound is adjusted; startRow is stored as given.
        if (this.endRow > calibrator.rowCount) {
            this.endRow = calibrator.rowCount;
        }
        this.customCoefficients = customCoefficients;
        // A caller's array is stored by reference, not copied, so later changes the caller makes
        // to it also change the curve this worker uses.
        if (this.customCoefficients) {
            this.coefficients = coefficients;
            // Asking for custom coefficients but passing null gives the same defaults as the
            // non-custom path.
            if (this.coefficients == null) {
                // create a default set of coefficients
                this.coefficients = new double[4];
                this.coefficients[0] = 1.0; // slope of initial section
                this.coefficients[1] = 0.0; // shape/coeff of compression/satuation
                // Knee and maxVal are both set to rejectLimit, so the quadratic section between
                // them is empty.
                this.coefficients[2] = calibrator.rejectLimit; // knee value
                this.coefficients[3] = calibrator.rejectLimit; // maxVal
            }
        } else {
            // create a default set of coefficients
            this.coefficients = new double[4];
            // With these defaults the curve is the identity. Delta up to rejectLimit gives delta *
            // 1.0, and the slope above is 1.0 + 2 * 0.0 * 0 = 1. A delta of rejectLimit + 5
            // therefore gives rejectLimit + 0 + 5, so rawValue always equals delta.
            this.coefficients[0] = 1.0; // slope of initial section
            this.coefficients[1] = 0.0; // shape/coeff of compression/satuation
            this.coefficients[2] = calibrator.rejectLimit; // knee value
            this.coefficients[3] = calibrator.rejectLimit; // maxVal
        }
    }

    /**
     * Does the whole calibration on the thread that calls it, normally the worker thread via
     * doInBackground, and always returns null. It visits pixels row by row, then column by column,
     * then band by band for colour images. It returns early, without setting progress to 100, once
     * it sees cancellation.
     */
    protected Void runCalibration() {
        // A worker cancelled before it starts does no work and leaves progress untouched.
        if (this.isCancelled()) return null;
        // Progress 1 marks the start. Per-row updates stay between 1 and 98, and 100 is set only
        // after all rows are done.
        this.setProgress(1);

        int row, col, band;
        double delta, rawValue, correctedValue;
        double flatval, biasval, imageval;
        double slope;

        // No clamping happens here; the raw sum goes straight to correctPixel together with
        // rejectLimit.
        double result;

        // slope of the linear extension above coefficients[3]
        slope = coefficients[0] + (2.0 * coefficients[1] * (coefficients[3] - coefficients[2]));

        // mono image
        if (calibrator.bandCount == 1) {
            // Mono path: every frame is read at band 0, the dark curve is evaluated for each
            // pixel, and the only gain used is gains[0].
            for (row = startRow; row < this.endRow; row++) {
                for (col = 0; col < calibrator.columnCount; col++) {
                    // A zero flat sample skips the pixel entirely, which avoids dividing by zero;
                    // that image pixel keeps its old value.
                    flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, 0);

                    if (flatval != 0) {
                        // Unlike the colour loops, the mono loop does not test the image sample
                        // for zero, so zero pixels are corrected too.
                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, 0);
                        biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, 0);
                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, 0) - biasval;

                        // compensate for bias within dark current, without
                        // affecting bias in overall image value
                        if (delta <= coefficients[2]) {
                            // At or below the knee the dark difference is only scaled. With
                            // coefficients {1.0, 0.01, 100, 200}, a delta of 80 gives rawValue 80.
                            rawValue = delta * coefficients[0];
                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                            // Between the knee and coefficients[3] a squared term is added. With
                            // {1.0, 0.01, 100, 200}, a delta of 150 gives 150 + 0.01 * 50 * 50 =
                            // 175. At delta equal to the knee the extra term is zero, so the curve
                            // has no jump there.
                            rawValue = (coefficients[0] * delta) + (coefficients[1] * (delta - coefficients[2])
                                    * (delta - coefficients[2]));
                        } else { // delta > coefficients[3])
                            // Above coefficients[3] the curve goes on as a straight line from its
                            // value at that point. The slope is the derivative of c0*d + c1*(d -
                            // c2)^2 at d = c3, so value and slope both match at the join. With
                            // {1.0, 0.01, 100, 200}, the slope is 1 + 2 * 0.01 * 100 = 3 and the
                            // value at 200 is 200 + 0.01 * 100 * 100 = 300. A delta of 250 then
                            // gives 300 + 3 * 50 = 450.
                            rawValue = (coefficients[0] * coefficients[3])
                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                    * (coefficients[3] - coefficients[2]))
                                    + (slope * (delta - coefficients[3]));
                        }

                        // Image minus bias minus curved dark, scaled by gain over flat. Example:
                        // image 1200, bias 100, rawValue 50, gain 1.0 and flat 0.8 give offset +
                        // 1050 * 1.25 = offset + 1312.5.
                        result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                * (calibrator.gains[0] / flatval);

                        // correctPixel receives the pixel's column and row along with the value.
                        // Whatever it returns is what gets written back.
                        correctedValue = calibrator.correctPixel(
                                result,
                                calibrator.rejectLimit,
                                calibrator.filterType,
                                col,
                                row);

                        // store corrected value back into the image pixel
                        if (calibrator.writeBack) {
                            ((BufferedImage) (calibrator.images[1])).getRaster().setSample(col, row, 0, correctedValue);
                        }
                    }
                }

                // Cancellation is polled only after a whole row, so a cancel takes effect at the
                // next row boundary. Rows already written stay calibrated and the later rows stay
                // untouched.
                if (this.isCancelled()) return null;
                // Maps finished rows onto 1 to 98. For rows 0 to 200, after row 99 this gives
                // (int)(1 + 98 * 99 / 200) = (int)49.51 = 49, and after row 199 it gives 98. The
                // divisor cannot be zero here, because the loop body only runs when endRow exceeds
                // startRow.
                this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
            }
        } // color image
        else if (calibrator.bandCount == 3) {
            // Colour path: the three mode fields select one of eight loops. The loops differ in
            // which frames are sampled once at band 0 and shared by all three bands, which are
            // sampled per band, and where the zero tests and dark curve sit. Mode values other
            // than 1 or 3, or a band count other than 1 or 3, match no loop, so no pixel changes
            // and progress jumps to 100.
            if (calibrator.flatMode == 1) {
                if (calibrator.biasMode == 1) {
                    if (calibrator.darkMode == 1) {
                        // Flat, bias and dark are all read at band 0 here, so the dark curve is
                        // evaluated once per pixel and reused for all three image bands.
                        for (row = this.startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                // Gray flat multiplier
                                flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, 0);
                                // A zero flat skips every band of this pixel.
                                if (flatval != 0) {
                                    biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, 0);

                                    delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, 0) - biasval;

                                    // compensate for bias within dark current
                                    // without affecting bias in overall image value
                                    if (delta <= coefficients[2]) {
                                        rawValue = delta * coefficients[0];
                                    } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                        rawValue = (coefficients[0] * delta)
                                                + (coefficients[1] * (delta - coefficients[2])
                                                * (delta - coefficients[2]));
                                    } else { // delta > coefficients[3])
                                        rawValue = (coefficients[0] * coefficients[3])
                                                + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                * (coefficients[3] - coefficients[2]))
                                                + (slope * (delta - coefficients[3]));
                                    }

                                    // Only the image sample and its gain change from band to band
                                    // in this loop.
                                    for (band = 0; band < calibrator.bandCount; band++) {
                                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);
                                        // A zero image sample is left as it is and is not passed
                                        // to correctPixel.
                                        if (imageval != 0) {
                                            // The index runs up to bandCount - 1, so gains needs
                                            // at least three entries on the colour paths.
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(col, row, band, correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            // Every colour loop repeats this per-row cancel check and the same 1
                            // to 98 progress mapping as the mono loop.
                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    } else if (calibrator.darkMode == 3) {
                        // No test guards the pixel as a whole here. The dark curve is evaluated
                        // for every pixel before the band loop, and zero samples are skipped
                        // inside it, per band.
                        for (row = startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, 0);

                                delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, 0) - biasval;

                                // compensate for bias within dark current
                                // without affecting bias in overall image
                                // value
                                if (delta <= coefficients[2]) {
                                    rawValue = delta * coefficients[0];
                                } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                    rawValue = (coefficients[0] * delta) + (coefficients[1] * (delta - coefficients[2])
                                            * (delta - coefficients[2]));
                                } else { // delta > coefficients[3]
                                    rawValue = (coefficients[0] * coefficients[3])
                                            + (coefficients[1] * (coefficients[3] - coefficients[2])
                                            * (coefficients[3] - coefficients[2]))
                                            + (slope * (delta - coefficients[3]));
                                }
                                for (band = 0; band < calibrator.bandCount; band++) {
                                    flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, band);

                                    // A zero flat or a zero image sample skips only that band; the
                                    // other bands of the pixel are still corrected.
                                    if (flatval != 0) {
                                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);
                                        if (imageval != 0) {
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    }
                } else if (calibrator.biasMode == 3) {
                    if (calibrator.darkMode == 1) {
                        // A single flat test gates the whole pixel. The dark curve is evaluated
                        // inside the band loop, so it runs up to three times per pixel.
                        for (row = this.startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                // Gray flat multiplier
                                flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, 0);
                                if (flatval != 0) {
                                    biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, 0);

                                    for (band = 0; band < calibrator.bandCount; band++) {
                                        // delta, and with it rawValue, is recomputed for each
                                        // band, so each band can receive a different dark amount.
                                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, band) - biasval;

                                        // compensate for bias within dark
                                        // current without affecting bias in
                                        // overall image value
                                        if (delta <= coefficients[2]) {
                                            rawValue = delta * coefficients[0];
                                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                            rawValue = (coefficients[0] * delta)
                                                    + (coefficients[1] * (delta - coefficients[2])
                                                    * (delta - coefficients[2]));
                                        } else { // delta > coefficients[3])
                                            rawValue = (coefficients[0] * coefficients[3])
                                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                    * (coefficients[3] - coefficients[2]))
                                                    + (slope * (delta - coefficients[3]));
                                        }

                                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);
                                        // The curve has already been evaluated before this test,
                                        // so a zero image band still costs one curve evaluation.
                                        if (imageval != 0) {
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    } else if (calibrator.darkMode == 3) {
                        // The bias sample is read once per pixel. The flat test, dark sample,
                        // curve and image update all happen per band, and a zero flat skips the
                        // band before any curve work.
                        for (row = startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, 0);

                                for (band = 0; band < calibrator.bandCount; band++) {
                                    flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, band);
                                    if (flatval != 0) {
                                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, band) - biasval;

                                        // compensate for bias within dark
                                        // current without affecting bias in
                                        // overall image value
                                        if (delta <= coefficients[2]) {
                                            rawValue = delta * coefficients[0];
                                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                            rawValue = (coefficients[0] * delta) + (coefficients[1]
                                                    * (delta - coefficients[2]) * (delta - coefficients[2]));
                                        } else { // delta > coefficients[3])
                                            rawValue = (coefficients[0] * coefficients[3])
                                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                    * (coefficients[3] - coefficients[2]))
                                                    + (slope * (delta - coefficients[3]));
                                        }
                                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);
                                        if (imageval != 0) {
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    }
                }
            } else if (calibrator.flatMode == 3) {
                if (calibrator.biasMode == 1) {
                    if (calibrator.darkMode == 1) {
                        // One flat sample gates all bands of the pixel. Inside the band loop the
                        // bias is read per band, so delta can differ between bands even though the
                        // dark sample stays the same.
                        for (row = startRow; row < endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                // Gray flat multiplier
                                flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, 0);

                                if (flatval != 0) {
                                    for (band = 0; band < calibrator.bandCount; band++) {
                                        // biasval is subtracted twice, once inside delta and once
                                        // from imageval in the result, so a bias change per band
                                        // moves both terms.
                                        biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, band);

                                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, 0) - biasval;

                                        if (delta <= coefficients[2]) {
                                            rawValue = delta * coefficients[0];
                                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                            rawValue = (coefficients[0] * delta) + (coefficients[1]
                                                    * (delta - coefficients[2]) * (delta - coefficients[2]));
                                        } else { // delta > coefficients[3])
                                            rawValue = (coefficients[0] * coefficients[3])
                                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                    * (coefficients[3] - coefficients[2]))
                                                    + (slope * (delta - coefficients[3]));
                                        }
                                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);
                                        if (imageval != 0) {
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    } else if (calibrator.darkMode == 3) {
                        // The image sample is tested first, so a zero image band reads no
                        // calibration frames at all. The flat is read only after the curve has
                        // been evaluated.
                        for (row = startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                for (band = 0; band < calibrator.bandCount; band++) {
                                    imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);

                                    if (imageval != 0) {
                                        biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, band);

                                        // The dark sample is read again for each band even though
                                        // it comes from the same band each time.
                                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, 0) - biasval;

                                        // compensate for bias within dark
                                        // current without affecting bias in
                                        // overall image value
                                        if (delta <= coefficients[2]) {
                                            rawValue = delta * coefficients[0];
                                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                            rawValue = (coefficients[0] * delta) + (coefficients[1]
                                                    * (delta - coefficients[2]) * (delta - coefficients[2]));
                                        } else { // delta > coefficients[3])
                                            rawValue = (coefficients[0] * coefficients[3])
                                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                    * (coefficients[3] - coefficients[2]))
                                                    + (slope * (delta - coefficients[3]));
                                        }

                                        // A zero flat here throws away the rawValue just computed,
                                        // and the band keeps its old value.
                                        flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, band);
                                        if (flatval != 0) {
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    }
                } else if (calibrator.biasMode == 3) {
                    if (calibrator.darkMode == 1) {
                        // One flat sample gates all three bands, while bias, dark and the curve
                        // are handled separately for each band.
                        for (row = this.startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                // Gray flat multiplier
                                flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, 0);

                                if (flatval != 0) {
                                    for (band = 0; band < calibrator.bandCount; band++) {
                                        biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, band);

                                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, band) - biasval;

                                        if (delta <= coefficients[2]) {
                                            rawValue = delta * coefficients[0];
                                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                            rawValue = (coefficients[0] * delta) + (coefficients[1]
                                                    * (delta - coefficients[2]) * (delta - coefficients[2]));
                                        } else { // delta > coefficients[3])
                                            rawValue = (coefficients[0] * coefficients[3])
                                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                    * (coefficients[3] - coefficients[2]))
                                                    + (slope * (delta - coefficients[3]));
                                        }
                                        imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);

                                        // A zero image sample skips the band after its curve has
                                        // already been evaluated.
                                        if (imageval != 0) {
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue)
                                                    * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    } else if (calibrator.darkMode == 3) {
                        // In this loop every frame is sampled at the band being corrected. The
                        // image is tested first and the flat last, just before the division.
                        for (row = startRow; row < this.endRow; row++) {
                            for (col = 0; col < calibrator.columnCount; col++) {
                                for (band = 0; band < calibrator.bandCount; band++) {
                                    imageval = ((BufferedImage) (calibrator.images[1])).getRaster().getSampleDouble(col, row, band);

                                    if (imageval != 0) {
                                        biasval = ((BufferedImage) (calibrator.biases[1])).getRaster().getSampleDouble(col, row, band);

                                        delta = ((BufferedImage) (calibrator.darks[1])).getRaster().getSampleDouble(col, row, band) - biasval;

                                        // compensate for bias within dark current without effecting bias in overall image value
                                        if (delta <= coefficients[2]) {
                                            rawValue = delta * coefficients[0];
                                        } else if ((delta > coefficients[2]) && (delta <= coefficients[3])) {
                                            rawValue = (coefficients[0] * delta)
                                                    + (coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]));
                                        } else { // delta > coefficients[3])
                                            rawValue = (coefficients[0] * coefficients[3])
                                                    + (coefficients[1] * (coefficients[3] - coefficients[2])
                                                    * (coefficients[3] - coefficients[2])) + (slope * (delta - coefficients[3]));
                                        }

                                        flatval = ((BufferedImage) (calibrator.flats[1])).getRaster().getSampleDouble(col, row, band);
                                        if (flatval != 0) {
                                            // gains[band] / flatval is evaluated only after the
                                            // nonzero test on the line above, so no division by
                                            // zero occurs here.
                                            result = BiasDarkFlatCalibrator.offset + (imageval - biasval - rawValue) * (calibrator.gains[band] / flatval);

                                            correctedValue = calibrator.correctPixel(
                                                    result,
                                                    calibrator.rejectLimit,
                                                    calibrator.filterType,
                                                    col,
                                                    row);

                                            // store corrected value back into the image pixel
                                            if (calibrator.writeBack) {
                                                ((BufferedImage) (calibrator.images[1])).getRaster().setSample(
                                                        col,
                                                        row,
                                                        band,
                                                        correctedValue);
                                            }
                                        }
                                    }
                                }
                            }

                            // The final loop keeps the same row-level cancel check, so all eight
                            // colour loops and the mono loop stop at row boundaries in the same
                            // way.
                            if (this.isCancelled()) return null;
                            this.setProgress((int) (1.0 + (98.0 * (((double) row - startRow) / ((double) endRow - startRow)))));
                        }
                    }
                }
            }
        }

        // A cancel noticed after the last row still skips the final progress update, so a
        // cancelled run reports less than 100 unless the cancel comes after this check.
        if (this.isCancelled()) return null;
        // 100 is also reached when no loop matched the modes and no pixel changed.
        this.setProgress(100);
        // The Void result carries nothing. Completion is seen through progress, worker state and
        // done.
        return null;
    }

    /**
     * SwingWorker runs done on the Swing event thread after doInBackground ends or the worker is
     * cancelled. Here get() is called only to surface an exception thrown during the run.
     */
    @Override
    public void done() {
        // After a cancel, get() throws CancellationException, and it throws InterruptedException
        // only if this thread is interrupted. Both are ignored, so only a failure inside
        // runCalibration produces a report.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // The ExecutionException wraps what doInBackground threw; it is passed whole, with a
            // fixed label, to ErrorReporter.
            ErrorReporter.report(e, new String("BiasDarkFlatBufferedImageCalibratorWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * SwingWorker calls this on its own worker thread after execute(). A SwingWorker can run only
     * once, so each calibration pass needs a new worker instance.
     */
    @Override
    protected Void doInBackground() {
        // Any exception thrown by runCalibration propagates out of here and reaches done through
        // get().
        return runCalibration();
    }

}
