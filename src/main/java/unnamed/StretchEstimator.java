/*
 * Turns a frame of any sample layout into an 8-bit RGB preview. stateChanged keeps the slider
 * settings as fractions of the panel's maxValue. apply reads the frame one row at a time through
 * readRow and scales each sample by the type's full scale. It sends every channel through the
 * black/white window, the mode curve, contrast and highlight compression, then adjusts saturation
 * per pixel and packs 0xRRGGBB ints, sharpening them last when asked. In mode 3 apply first calls
 * estimate, which reads median, MAD and a high percentile from a 65536-bin histogram of a sample
 * grid, and it writes the result to CalibrationState before queuing two tasks on the event thread.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The display stretch of the shown frame. Black point (BA), brightness and contrast are kept as
 * fractions of full scale and given in the panel's units (slider value times divisor). apply maps
 * the samples through black and white point (white = full scale less brightness), the curve of the
 * panel's mode, a contrast S-curve, highlight compression (HL), saturation above a luminance
 * threshold, eased toward white by PROTECT, and an unsharp mask (SHARP). In the auto mode the
 * black and white points and the midtone are estimated from the frame, and the estimate is posted
 * back to the brightness slider and to this estimator.
 */
public class StretchEstimator implements ChangeListener {
    /**
     * Supplies maxValue, the divisors, the mode and the other sliders, all read again on each
     * apply, so changes there show on the next call.
     */
    final ControlPanel panel;
    /** The slider the auto estimate moves. */
    JSlider slider;
    /**
     * Fractions of full scale: ba is the black point, brightness pulls the white point down (white
     * = 1 - brightness), and contrast is the weight k of the S-curve.
     */
    double brightness, contrast, ba;
    /** Share of the brightest samples the auto estimate lets clip to white. */
    double crop = CalibrationState.cropValue;

    StretchEstimator(ControlPanel panel) {
        this.panel = panel;
        this.slider = panel.brightnessSlider;
    }

    /**
     * These getters and setters convert between the stored fractions and panel units by
     * multiplying or dividing by maxValue.
     */
    double getBrightness() { return brightness * panel.maxValue; }

    double getContrast() { return contrast * panel.maxValue; }

    double getBa() { return ba * panel.maxValue; }

    void setBrightness( double value ) { brightness = value / panel.maxValue; }

    void setBa( double value ) { ba = value / panel.maxValue; }

    void setCrop( double value ) { crop = value; }

    /** Follows the brightness, contrast and BA sliders. */
    @Override
    public void stateChanged( ChangeEvent e ) {
        // Sources are compared by identity, and an event from any other component changes nothing;
        // slider position times divisor gives panel units, and dividing by maxValue gives the
        // fraction.
        if (e.getSource() == panel.brightnessSlider) {
            brightness = panel.brightnessSlider.getValue() * panel.brightnessDivisor / panel.maxValue;
        } else if (e.getSource() == panel.contrastSlider) {
            contrast = panel.contrastSlider.getValue() * panel.contrastDivisor / panel.maxValue;
        } else if (e.getSource() == panel.baSlider) {
            ba = panel.baSlider.getValue() * panel.baDivisor / panel.maxValue;
        }
    }

    /** Returns an adjusted RGB copy of image. */
    BufferedImage apply( BufferedImage image ) {
        int w = image.getWidth(), h = image.getHeight();
        Raster raster = image.getRaster();
        // Indexed and two-band images are read through getRGB as 8-bit RGB, so they get three
        // bands and a full scale of 255.
        boolean indexed = image.getColorModel() instanceof IndexColorModel || raster.getNumBands() == 2;
        int bands = indexed ? 3 : Math.min( raster.getNumBands(), 3 );
        int type = raster.getDataBuffer().getDataType();
        // Float and double buffers are taken as 0..1, while integer types use the first band's bit
        // depth, e.g. 16 bits give (1 << 16) - 1 = 65535.
        double full = indexed ? 255.0
                : (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE) ? 1.0
                : (1L << raster.getSampleModel().getSampleSize( 0 )) - 1;
        int mode = panel.mode;
        double black = ba, white = 1.0 - brightness, midtone = 0.5;
        // Mode 3 replaces the slider black and white points with the estimate and passes the
        // midtone to its curve below.
        if (mode == 3) {
            double[] estimate = estimate( image, raster, indexed, bands, full );
            black = estimate[0];
            white = estimate[1];
            midtone = estimate[2];
            // The estimate is stored in panel units, and the slider position is that brightness
            // divided by the slider's divisor, rounded.
            CalibrationState.baValue = black * panel.maxValue;
            CalibrationState.brightnessValue = (1.0 - white) * panel.maxValue;
            CalibrationState.sliderValue = (int) Math.round( CalibrationState.brightnessValue / panel.brightnessDivisor );
            SwingUtilities.invokeLater( new ImageApplyTask( ThreadPools.calibrationTask ) );
            SwingUtilities.invokeLater( new SliderResetTask( ThreadPools.calibrationTask ) );
        }
        // Keeps the window width positive so the division below cannot divide by zero or reverse
        // the ramp.
        if (white <= black) {
            white = black + 1e-6;
        }
        double k = contrast;
        double hl = panel.hlSlider.getValue() / 100.0;
        double saturation = panel.saturationSlider.getValue() / 100.0;
        double protect = panel.protectSlider.getValue() / 10.0;
        double threshold = panel.satThresholdSlider.getValue() / 100.0;
        double amount = panel.sharpnessSlider.getValue() / 10.0;

        int[] out = new int[w * h];
        // The buffers are reused for every row, and a one-band frame fills only rows[0].
        float[][] rows = new float[bands][w];
        int[] rgb = new int[w];
        double[] c = new double[3];
        for (int y = 0; y < h; y++) {
            readRow( image, raster, indexed, bands, y, rows, rgb );
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < 3; b++) {
                    // A grey frame reads band 0 for all three channels, giving equal R, G and B
                    // before saturation.
                    double t = (rows[bands == 1 ? 0 : b][x] / full - black) / (white - black);
                    t = Math.min( 1.0, Math.max( 0.0, t ) );
                    if (mode == 1) {
                        t = Math.sqrt( t );
                    } else if (mode == 2) {
                        // The log and asinh curves (modes 2 and 4) are divided by their value at
                        // 1, so both map 0..1 onto 0..1, and any other mode stays linear.
                        t = Math.log1p( 1000.0 * t ) / Math.log1p( 1000.0 );
                    } else if (mode == 3) {
                        // Midtone transfer: 0 and 1 stay fixed and t = midtone maps to 0.5, e.g.
                        // with midtone 0.25, t 0.25 gives -0.1875 / -0.375 = 0.5.
                        t = (midtone - 1.0) * t / ((2.0 * midtone - 1.0) * t - midtone);
                    } else if (mode == 4) {
                        t = asinh( 100.0 * t ) / asinh( 100.0 );
                    }
                    // Blends t toward the smoothstep 3t² - 2t³ by k, leaving 0, 0.5 and 1 in
                    // place, e.g. t 0.25 with k 1 becomes 0.15625.
                    t = t + k * (t * t * (3.0 - 2.0 * t) - t);
                    // Only the upper half is compressed: t 0.9 with hl 0.5 becomes 0.5 + 0.4 * 0.5
                    // = 0.7.
                    if (t > 0.5) {
                        t = 0.5 + (t - 0.5) * (1.0 - hl);
                    }
                    c[b] = t;
                }
                double lum = 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2];
                // Below the threshold colours pass unchanged, and above it the boost shrinks as
                // luminance rises, e.g. saturation 1.5, protect 1.0 and lum 0.6 give 1 + 0.5 * 0.4
                // = 1.2.
                double factor = lum >= threshold ? 1.0 + (saturation - 1.0) * (1.0 - protect * lum) : 1.0;
                int pixel = 0;
                for (int b = 0; b < 3; b++) {
                    // Scales each channel's distance from the luminance, clamps it to 0..1 and
                    // shifts it into 0xRRGGBB, red first.
                    double v = Math.min( 1.0, Math.max( 0.0, lum + (c[b] - lum) * factor ) );
                    pixel = (pixel << 8) | (int) Math.round( v * 255.0 );
                }
                out[y * w + x] = pixel;
            }
        }
        // Sharpening works on the packed 8-bit result, after saturation.
        if (amount > 0) {
            out = sharpen( out, w, h, amount );
        }
        BufferedImage result = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        // The packed ints match TYPE_INT_RGB's layout, so they are copied straight into its
        // backing array.
        System.arraycopy( out, 0, ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), 0, out.length );
        return result;
    }

    /**
     * Indexed frames are read as ARGB ints and split into 0..255 channels, and other frames copy
     * each band's row of samples as floats.
     */
    private static void readRow( BufferedImage image, Raster raster, boolean indexed, int bands, int y, float[][] rows, int[] rgb ) {
        int w = image.getWidth();
        if (indexed) {
            image.getRGB( 0, y, w, 1, rgb, 0, w );
            for (int x = 0; x < w; x++) {
                rows[0][x] = (rgb[x] >> 16) & 0xff;
                rows[1][x] = (rgb[x] >> 8) & 0xff;
                rows[2][x] = rgb[x] & 0xff;
            }
        } else {
            for (int b = 0; b < bands; b++) {
                raster.getSamples( 0, y, w, 1, b, rows[b] );
            }
        }
    }

    /**
     * Black point at the background median less 2.8 normalized MADs, white point where the
     * brightest crop share of the samples begins, and the midtone that maps the background
     * median to a quarter of full scale.
     */
    private double[] estimate( BufferedImage image, Raster raster, boolean indexed, int bands, double full ) {
        int w = image.getWidth(), h = image.getHeight();
        // Samples every step-th row and column to keep about a million points, e.g. 4000 x 3000
        // gives sqrt(12), so step 3.
        int step = Math.max( 1, (int) Math.sqrt( (double) w * h / 1000000.0 ) );
        int[] histogram = new int[65536];
        float[][] rows = new float[bands][w];
        int[] rgb = new int[w];
        long count = 0;
        for (int y = 0; y < h; y += step) {
            readRow( image, raster, indexed, bands, y, rows, rgb );
            for (int x = 0; x < w; x += step) {
                for (int b = 0; b < bands; b++) {
                    // Every band's sample lands in one of 65536 bins over 0..1, so count counts
                    // samples, not pixels.
                    histogram[(int) Math.min( 65535, Math.max( 0, Math.round( rows[b][x] / full * 65535 ) ) )]++;
                    count++;
                }
            }
        }
        double median = percentile( histogram, count, 0.5 );
        int[] deviations = new int[65536];
        for (int i = 0; i < 65536; i++) {
            // Histogram of each bin's absolute distance from the median, again in 1/65535 steps,
            // whose own median is the MAD.
            deviations[(int) Math.round( Math.abs( i / 65535.0 - median ) * 65535 )] += histogram[i];
        }
        // 1.4826 turns the MAD into a standard-deviation estimate for normally distributed noise.
        double mad = 1.4826 * percentile( deviations, count, 0.5 );
        double black = Math.max( 0.0, median - 2.8 * mad );
        // With crop 0.001 the white point is the 99.9th percentile, and it is kept at least 0.001
        // above black.
        double white = Math.max( percentile( histogram, count, 1.0 - crop ), black + 1e-3 );
        double x0 = Math.max( 1e-6, (median - black) / (white - black) );
        // Solves the midtone curve for x0 mapping to 0.25, e.g. x0 0.1 gives 0.075 / 0.3 = 0.25,
        // and the cap keeps it below 1.
        double midtone = Math.min( 0.999, 0.75 * x0 / (0.5 * x0 + 0.25) );
        return new double[] { black, white, midtone };
    }

    private static double percentile( int[] histogram, long count, double share ) {
        // Returns the first bin whose running total reaches ceil(share * count), e.g. share 0.5 of
        // 10 samples stops at the 5th. The sum > 0 test keeps share 0 from stopping on an empty
        // bin 0, and an empty histogram gives 1.0.
        long target = (long) Math.ceil( share * count ), sum = 0;
        for (int i = 0; i < histogram.length; i++) {
            sum += histogram[i];
            if (sum >= target && sum > 0) {
                return i / 65535.0;
            }
        }
        return 1.0;
    }

    /**
     * Inverse hyperbolic sine, which Math does not provide.
     */
    private static double asinh( double x ) {
        return Math.log( x + Math.sqrt( x * x + 1.0 ) );
    }

    /** Unsharp mask: each channel plus amount times its difference from the 3x3 mean. */
    private static int[] sharpen( int[] in, int w, int h, double amount ) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = 0;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int sum = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        // Edge pixels reuse the nearest row and column, so the 3x3 window always
                        // holds nine samples.
                        int yy = Math.min( h - 1, Math.max( 0, y + dy ) );
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = Math.min( w - 1, Math.max( 0, x + dx ) );
                            sum += (in[yy * w + xx] >> shift) & 0xff;
                        }
                    }
                    int v = (in[y * w + x] >> shift) & 0xff;
                    // E.g. v 100 with a mean of 90 and amount 0.5 gives 105, then clamped to
                    // 0..255.
                    int s = (int) Math.round( v + amount * (v - sum / 9.0) );
                    pixel = (pixel << 8) | Math.min( 255, Math.max( 0, s ) );
                }
                out[y * w + x] = pixel;
            }
        }
        return out;
    }
}
